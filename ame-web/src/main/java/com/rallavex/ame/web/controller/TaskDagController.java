/*
 * Provides GET endpoints under /ame/taskdag that launch DAG consumption, customized job-script and
 * table-file ingestion, DDL, view and task consumption, template processing and log-SQL
 * verification. Apart from start and cmbStart, each endpoint spawns a new unpooled thread and
 * returns "ok" at once, so the response only says the job was launched, and exceptions in that
 * thread never reach the caller. These threads bypass DagThreadPool, so repeated calls are not
 * bounded by its queue.
 */
package com.rallavex.ame.web.controller;

import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.core.connector.file.customization.cmb.CmbJobScriptCreateTask;
import com.rallavex.ame.core.connector.file.customization.cmb.CmbTableFileIngestion;
import com.rallavex.ame.core.service.ingestion.TableConsumeDbTask;
import com.rallavex.ame.core.service.ingestion.TaskConsumeDbTask;
import com.rallavex.ame.core.service.ingestion.ViewConsumeDbTask;
import com.rallavex.ame.core.service.script.DagConsumeTask;
import com.rallavex.ame.core.service.scripttemplate.TaskTempProcessor;
import com.rallavex.ame.core.service.verify.TaskLogSqlVerifyTask;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ame/taskdag")
public class TaskDagController {
    /**
     * Logs go to the logger named SQL-DAG-TREE rather than one named after the class, so logging
     * configuration must target that name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("SQL-DAG-TREE");
    @Resource
    private CmbTableFileIngestion cmbTableFileIngestion;
    @Resource
    private DagConsumeTask dagConsumeTask;
    @Resource
    private CmbJobScriptCreateTask cmbJobScriptCreateTask;
    @Resource
    private TableConsumeDbTask tableConsumeDbTask;
    @Resource
    private ViewConsumeDbTask viewConsumeDbTask;
    @Resource
    private TaskConsumeDbTask taskConsumeDbTask;
    @Resource
    private TaskTempProcessor taskTempProcessor;

    @Resource
    private TaskLogSqlVerifyTask taskLogSqlVerifyTask;

    @GetMapping(value = "/start")
    public String start(@RequestParam(required = true) @PathVariable Integer processBatchNo) {
        LoggerUtil.info(LOGGER, "start task dag, processBatchNo:{}", processBatchNo);
        // Runs on the request thread, so the response arrives only after dagConsumeTask.start
        // returns.
        dagConsumeTask.start(processBatchNo);
        return "ok";

    }

    @GetMapping(value = "/cmbStart")
    public String cmbStart(@RequestParam(required = false, defaultValue = "") @PathVariable String startJobId) {
        LoggerUtil.info(LOGGER, "start cmbStart");
        // A missing parameter already defaults to an empty string; this also turns a
        // whitespace-only id such as "  " into "" before the job-script task runs synchronously.
        if (StringUtils.isBlank(startJobId)) {
            startJobId = "";
        }
        cmbJobScriptCreateTask.start(startJobId);
        return "ok";
    }

    @GetMapping(value = "/cmbDdlStart")
    public String cmbDdlStart() {
        LoggerUtil.info(LOGGER, "start cmbDdlStart");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                cmbTableFileIngestion.start();
            }
        });
        thread.start();
        return "ok";
    }

    @GetMapping(value = "/ddlStart")
    public String ddlStart(@RequestParam(required = false) @PathVariable Long startId) {
        LoggerUtil.info(LOGGER, "start ddlStart, startId:{}", startId);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Passes a null instanceId, unlike /ame/ddl/collection, which supplies one and
                // starts at 0L; startId itself may be null because the parameter is optional.
                tableConsumeDbTask.start(startId,null);
            }
        });
        thread.start();
        return "ok";
    }

    @GetMapping(value = "/viewStart")
    public String viewStart(@RequestParam(required = false) @PathVariable Long startId) {
        LoggerUtil.info(LOGGER, "start ddlStart, startId:{}", startId);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Same pattern as ddlStart: the optional startId is forwarded as is, together with
                // a null instanceId.
                viewConsumeDbTask.start(startId,null);
            }
        });
        thread.start();
        return "ok";
    }

    @GetMapping(value = "/taskStart")
    public String taskStart(@RequestParam(required = false) @PathVariable Long startId) {
        LoggerUtil.info(LOGGER, "start ddlStart, startId:{}", startId);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                taskConsumeDbTask.start(startId,null);
            }
        });
        thread.start();
        return "ok";
    }

    @GetMapping(value = "/allTask")
    public String allTask(@RequestParam(required = false) @PathVariable Long startId) {
        LoggerUtil.info(LOGGER, "start allTask, startId:{}", startId);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The template processor takes only the start id; no instance id is involved.
                taskTempProcessor.consume(startId);
            }
        });
        thread.start();
        return "ok";
    }

    @GetMapping(value = "/verifyLogSql")
    public String verifyLogSql(@RequestParam(required = false) @PathVariable Long startId) {
        LoggerUtil.info(LOGGER, "start allTask, startId:{}", startId);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Verification runs in its own thread like the others, so concurrent calls run
                // consume on the same bean in parallel threads.
                taskLogSqlVerifyTask.consume(startId);
            }
        });
        thread.start();
        return "ok";
    }
}
