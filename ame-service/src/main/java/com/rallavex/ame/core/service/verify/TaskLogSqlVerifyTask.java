/*
 * Pages through task log delta rows in ascending id order, 100 at a time, and hands each row to a
 * pool of ten worker threads that split its content into SQL statements and try to parse each one.
 * consume drives the loop, queryData fetches the page after the last id seen, and processData
 * parses one row. processData picks the SQL dialect from the task's script record and falls back
 * to POSTGRESQL. A ten-permit semaphore, shared by the submitting thread and the workers, caps how
 * many rows are in flight. The pool is built on the first consume call and reused afterwards.
 */
package com.rallavex.ame.core.service.verify;

import com.rallavex.ame.common.dao.dataobject.TaskLogDeltaDO;
import com.rallavex.ame.common.dao.dataobject.TaskLogDeltaDOExample;
import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDO;
import com.rallavex.ame.common.dao.mapper.TaskLogDeltaDOMapper;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.NamedThreadFactory;
import com.rallavex.ame.core.service.model.script.SqlGrammarTypeEnum;
import com.rallavex.ame.core.service.scripttemplate.TaskScriptAllService;
import com.rallavex.bigmeta.MessageParser;
import com.rallavex.bigmeta.common.spliter.SplitSqlUtil;
import com.rallavex.bigmeta.parse.enums.SqlDialect;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TaskLogSqlVerifyTask {

    private static final Logger LOGGER        = LoggerFactory
                                                  .getLogger(TaskLogSqlVerifyTask.class);
    /**
     * Receives the full text of each statement that fails to parse, kept apart from the main log.
     */
    private static final Logger LOGGER_PARSER = LoggerFactory
        .getLogger("DAG-PARSER-ERROR");

    @Resource
    private TaskScriptAllService     taskScriptAllService;

    @Resource
    private TaskLogDeltaDOMapper     taskLogDeltaDOMapper;

    /**
     * Stays null until init runs on the first consume call.
     */
    private ThreadPoolExecutor       poolExecutor = null;

    // limits the number of log entries being processed at the same time
    private final Semaphore          semaphore    = new Semaphore(10);

    /**
     * Synchronized so that two first calls to consume at once still build only one pool; later
     * calls find it non-null and do nothing.
     */
    private synchronized void init() {
        if (poolExecutor == null) {
            poolExecutor = new ThreadPoolExecutor(10, 10, 100, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(1000),
                new NamedThreadFactory("TaskLogSqlVerifyTask"));
        }
    }

    /**
     * startId is exclusive, and null counts as 0, so the scan starts at rows with id > 0. The
     * method returns once the last page is submitted, not when the workers finish.
     */
    public void consume(Long startId) {
        init();
        try {
            LoggerUtil.info(LOGGER, "TaskLogSqlVerifyTask consume");
            List<TaskLogDeltaDO> taskLogDeltas = null;
            if (startId == null) {
                startId = 0L;
            }
            do {
                LoggerUtil.info(LOGGER, "TaskLogSqlVerifyTask queryData, startId:{}", startId);
                taskLogDeltas = queryData(startId);
                if (CollectionUtils.isNotEmpty(taskLogDeltas)) {
                    LoggerUtil.info(LOGGER, "TaskLogSqlVerifyTask queryData, count:{}",
                        taskLogDeltas.size());
                    for (TaskLogDeltaDO taskLogDeltaDO : taskLogDeltas) {
                        // The cursor moves before submission. For example, if a page holds ids
                        // 1..100, the next query asks for id > 100.
                        startId = taskLogDeltaDO.getId();
                        // Blocks while ten rows are in flight. The worker releases its permit in
                        // finally, so a failing row still frees its slot, and at most ten tasks
                        // ever wait in the pool.
                        semaphore.acquire();
                        this.poolExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    processData(taskLogDeltaDO);
                                } catch (Throwable e) {
                                    LoggerUtil.error(LOGGER, e,
                                        "TaskLogSqlVerifyTask task log consume processData error, id:{}",
                                        taskLogDeltaDO.getId());
                                } finally {
                                    semaphore.release();
                                }
                            }
                        });
                    }
                } else {
                    LoggerUtil.info(LOGGER, "TaskLogSqlVerifyTask queryData, empty");
                }
            } while (CollectionUtils.isNotEmpty(taskLogDeltas));
        } catch (Throwable e) {
            LoggerUtil.error(LOGGER, e, "TaskLogSqlVerifyTask error, startId:{}", startId);
        }
    }

    private void processData(TaskLogDeltaDO taskLogDeltaDO) {
        if (Objects.isNull(taskLogDeltaDO)) {
            return;
        }
        String content = taskLogDeltaDO.getContent();
        if (StringUtils.isBlank(content)) {
            LoggerUtil.info(LOGGER, "TaskLogSqlVerifyTask taskLogDeltaDO content is null, id:{}, taskId:{}",
                taskLogDeltaDO.getId(), taskLogDeltaDO.getTaskId());
            return;
        }
        TaskScriptAllDO taskScriptAllDO = taskScriptAllService.getByTaskId(
            taskLogDeltaDO.getTaskId(),
            taskLogDeltaDO.getTaskPlatform()
        );
        // Used when the task has no script record or its datasource type matches no grammar type.
        SqlDialect sqlDialect = SqlDialect.POSTGRESQL;
        if (Objects.nonNull(taskScriptAllDO)) {
            SqlGrammarTypeEnum sqlGrammarTypeEnum = SqlGrammarTypeEnum.getByName(
                taskScriptAllDO.getDatasourceType()
            );
            if (Objects.nonNull(sqlGrammarTypeEnum)) {
                sqlDialect = sqlGrammarTypeEnum.getSqlDialect();
            }
        }
        List<String> sqls = SplitSqlUtil.splitStatement(content, sqlDialect);
        // Each statement is parsed on its own, so one bad statement does not stop the rest of the
        // row.
        for (String sql : sqls) {
            try {
                MessageParser.snoopSqls(Collections.singletonList(sql), sqlDialect, false);
            } catch (Throwable e) {
                LoggerUtil.error(LOGGER, e,
                    "snoop parse error, id:{}, taskId:{}, sqlDialect{}",
                    taskLogDeltaDO.getId(), taskLogDeltaDO.getTaskId(), sqlDialect.name());
                LoggerUtil.info(LOGGER_PARSER, "snoop parse error, id:{}, taskId:{}, sql:{}",
                    taskLogDeltaDO.getId(), taskLogDeltaDO.getTaskId(), sql);
            }
        }
    }

    protected List<TaskLogDeltaDO> queryData(Long startId) {
        TaskLogDeltaDOExample example = new TaskLogDeltaDOExample();
        TaskLogDeltaDOExample.Criteria criteria = example.createCriteria();
        // Strictly-greater-than plus id asc and a limit of 100 make this keyset paging, with no
        // offset.
        criteria.andIdGreaterThan(startId);
        example.setOrderByClause("id asc");
        example.setLimit(100L);
        return taskLogDeltaDOMapper.selectByExample(example);
    }
}
