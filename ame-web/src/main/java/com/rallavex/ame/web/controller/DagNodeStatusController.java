/*
 * Exposes GET endpoints under /ame that drive the DAG pipeline for an instance: resetting nodes to
 * prepare, collecting DDL, preprocessing views, building view order, consuming task scripts and
 * purging processed content. The DDL, view-preprocess, task and delete endpoints hand their work
 * to the shared DagThreadPool, so the HTTP call returns before the work ends and reports nothing
 * about its outcome. Only the prepare and view-consume endpoints run on the request thread.
 */
package com.rallavex.ame.web.controller;

import com.rallavex.ame.core.service.ingestion.TableConsumeDbTask;
import com.rallavex.ame.core.service.ingestion.TaskConsumeDbTask;
import com.rallavex.ame.core.service.ingestion.ViewConsumeDbTask;
import com.rallavex.ame.core.service.script.dag.InitDagStatusService;
import com.rallavex.ame.core.service.script.dag.ScriptDagViewService;

import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ame")
public class DagNodeStatusController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DagNodeStatusController.class);
    @Autowired
    private InitDagStatusService initDagStatusService;

    @Autowired
    private TableConsumeDbTask tableConsumeDbTask;

    @Autowired
    private ViewConsumeDbTask viewConsumeDbTask;

    @Autowired
    private ScriptDagViewService scriptDagViewService;

    @Autowired
    private TaskConsumeDbTask taskConsumeDbTask;

    /**
     * Bound by bean name to the four-thread pool from ThreadPoolConfig; every asynchronous
     * endpoint here competes for its 100-slot queue.
     */
    @Resource(name = "DagThreadPool")
    private ExecutorService executorService;

    /**
     * 将数据库的dag里的所有节点初始化为prepare状态
     *
     * @param sqlType sqlType
     * @return String
     */
    @GetMapping(value = "/prepare")
    public String prepareTask(@RequestParam(required = true, value = "sqlType") String sqlType) {
        // The status change runs only when this count is positive; with zero matching rows nothing
        // is modified and the caller gets "error" instead of "ok".
        int prepareDataCount = initDagStatusService.findPrepareData(sqlType);
        if (prepareDataCount > 0) {
            initDagStatusService.modifyPrepareDataStatus(sqlType);
            return "ok";
        }
        return "error";
    }

    /**
     * 将ddl采集到dag中
     *
     * @param instanceId instanceId
     */
    @GetMapping("/ddl/collection")
    public void ddlCollection(@RequestParam(required = true, value = "instanceId") String instanceId) {
        LOGGER.info("start ddl collection task");
        // Always passes start id 0L; the lambda runs later on a pool thread, and a rejection from
        // a full pool surfaces here as an exception on the request thread.
        executorService.execute(() -> tableConsumeDbTask.start(0L, instanceId));
    }

    /**
     * 将view信息预处理到dag中
     *
     * @param instanceId instanceId
     */
    @GetMapping("/view/preprocess")
    public void viewPreprocess(@RequestParam(required = false, value = "instanceId") String instanceId) {
        LOGGER.info("start view preprocess task");
        // instanceId is optional on this endpoint, so a null may reach the view task.
        executorService.execute(() -> viewConsumeDbTask.start(0L, instanceId));
    }

    /**
     * 将用户命名视图进行dag顺序生成
     *
     * @param instanceId instanceId
     */
    @GetMapping("/view/consume")
    public void viewConsume(@RequestParam(required = false, value = "instanceId") String instanceId) {
        LOGGER.info("start view consume task");
        try {
            // Runs synchronously, so the request blocks until the view DAG has been built and
            // saved.
            scriptDagViewService.structureAndSaveView();
        } catch (InterruptedException e) {
            LOGGER.error("dag 构建和顺序消费错误");
            // Throwing here skips sendFinishMessage, so the finish message is sent only after a
            // successful build.
            throw new RuntimeException(e);
        }
        initDagStatusService.sendFinishMessage(instanceId);
    }

    /**
     * 将任务脚本进行dag的顺序生成并输送到ame中
     *
     * @param instanceId instanceId
     */
    @GetMapping("/task/consume")
    public void scriptConsume(@RequestParam(required = true, value = "instanceId") String instanceId) {
        LOGGER.info("start script consume task");
        executorService.execute(() -> taskConsumeDbTask.start(0L, instanceId));
    }

    /**
     * 删除ame_dag_content里面已经处理过的内容
     *
     * @param instanceId instanceId
     */
    @GetMapping("/content/delete")
    public void contentDelete(@RequestParam(required = true, value = "instanceId") String instanceId) {
        LOGGER.info("delete the dag nodes which is processed of ame_dag_content");
        // Deletion also runs asynchronously; the empty response does not mean the content is
        // already gone.
        executorService.execute(() -> scriptDagViewService.deleteAllDagNodesInDagContent(instanceId));
    }
}
