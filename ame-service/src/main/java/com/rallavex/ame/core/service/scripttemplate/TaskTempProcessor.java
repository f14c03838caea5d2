/*
 * Copies every task script row into the whole-script table, inserting a new record or updating the
 * existing one for the same task id and platform. consume pages through source rows by ascending
 * id, 100 at a time, and hands each row to a 20-thread pool. A 20-permit semaphore blocks the
 * scanning thread whenever 20 tasks are already outstanding. Each task resolves the script content
 * and computes a version, then writes the content inline. New records are created as SUCCESS, so
 * the INIT-only scheduled consumer does not reprocess them.
 */
package com.rallavex.ame.core.service.scripttemplate;

import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDOExample;
import com.rallavex.ame.common.dao.dataobject.TaskScriptDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptDOExample;
import com.rallavex.ame.common.dao.mapper.TaskScriptAllDOMapper;
import com.rallavex.ame.common.dao.mapper.TaskScriptDOMapper;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.NamedThreadFactory;
import com.rallavex.ame.core.service.ingestion.TaskConsumeDbTask;
import com.rallavex.ame.core.service.model.ingestion.ProcessStatusEnum;
import com.rallavex.ame.core.service.model.ingestion.ScriptStorageTypeEnum;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TaskTempProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskTempProcessor.class);
    @Resource
    private TaskScriptDOMapper taskScriptDOMapper;

    @Resource
    private TaskScriptAllDOMapper taskScriptAllDOMapper;

    @Resource
    private TaskConsumeDbTask taskConsumeDbTask;

    /**
     * Fixed pool of 20 threads backed by a 1000-slot bounded queue.
     */
    private final ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(20, 20, 100, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(1000),
            new NamedThreadFactory("TaskTempProcessor"));

    /**
     * Permits match the thread count, so at most 20 tasks are submitted but unfinished at once.
     * The 1000-slot queue therefore cannot fill, and execute is not refused for lack of space.
     */
    private final Semaphore semaphore = new Semaphore(20);

    @PreDestroy
    public void shutdown() {
        // Already-accepted tasks still run; any later execute call is rejected.
        poolExecutor.shutdown();
    }

    /**
     * A null start scans from the beginning. The call returns once the last page has been
     * submitted, not when all submitted tasks have finished.
     */
    public void consume(Long startId) {
        try {
            List<TaskScriptDO> taskScriptDOS = null;
            if (startId == null) {
                startId = 0L;
            }
            do {
                taskScriptDOS = queryData(startId);
                if (CollectionUtils.isNotEmpty(taskScriptDOS)) {
                    for (TaskScriptDO taskScriptDO : taskScriptDOS) {
                        // The cursor moves before submission, so the next page starts after this
                        // row whatever the task's outcome.
                        startId = taskScriptDO.getId();
                        // Blocks the scanning thread until a permit is free. An interrupt here
                        // lands in the outer catch and stops the scan.
                        semaphore.acquire();
                        poolExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    processData(taskScriptDO);
                                } catch (Throwable e) {
                                    LoggerUtil.error(LOGGER, e, "task temp consume processData error, id:{}", taskScriptDO.getId());
                                } finally {
                                    // Released in finally so a failing task cannot keep its
                                    // permit; otherwise, after 20 failures, acquire would block
                                    // forever.
                                    semaphore.release();
                                }
                            }
                        });
                    }
                    LoggerUtil.info(LOGGER, "taskScriptDOS:{}, startId:{}", taskScriptDOS.size(), startId);
                }
            } while (CollectionUtils.isNotEmpty(taskScriptDOS));
        } catch (Throwable e) {
            // Ends the scan only; tasks already submitted keep running.
            e.printStackTrace();
        }
    }

    private void processData(TaskScriptDO taskScriptDO) {
        try {
            TaskScriptAllDO taskScriptAllDO = getTaskScript(taskScriptDO.getTaskId(), taskScriptDO.getTaskPlatform());
            String content = taskConsumeDbTask.getContent(taskScriptDO.getScriptStorageType(), taskScriptDO.getScriptContent());
            // Version is collectStartTime unless that is null or 0. For example, 0 falls back to
            // gmtCreate's epoch milliseconds, and a null gmtCreate then throws, which the catch
            // below logs.
            Long version = taskScriptDO.getCollectStartTime();
            if (version == null || version == 0) {
                version = taskScriptDO.getGmtCreate().getTime();
            }
            // For an existing record, only task status, version, content, storage type and update
            // time are overwritten; processStatus and the descriptive fields keep their stored
            // values.
            if (Objects.nonNull(taskScriptAllDO)) {
                taskScriptAllDO.setTaskStatus(taskScriptDO.getTaskStatus());
                taskScriptAllDO.setCollectStartTime(version);
                taskScriptAllDO.setVersion(version);
                taskScriptAllDO.setScriptContent(content);
                // Content was resolved above, so it is stored inline whatever the source storage
                // type was.
                taskScriptAllDO.setScriptStorageType(ScriptStorageTypeEnum.CONTENT.name());
                taskScriptAllDO.setGmtUpdate(new Date());
                taskScriptAllDOMapper.updateByPrimaryKeySelective(taskScriptAllDO);
            } else {
                taskScriptAllDO = new TaskScriptAllDO();
                taskScriptAllDO.setDatasourceType(taskScriptDO.getDatasourceType());
                taskScriptAllDO.setDatasourceName(taskScriptDO.getDatasourceName());
                taskScriptAllDO.setDatabaseName(taskScriptDO.getDatabaseName());
                taskScriptAllDO.setSchemaName(taskScriptDO.getSchemaName());
                taskScriptAllDO.setTaskId(taskScriptDO.getTaskId());
                taskScriptAllDO.setTaskPlatform(taskScriptDO.getTaskPlatform());
                taskScriptAllDO.setTaskName(taskScriptDO.getTaskName());
                taskScriptAllDO.setTaskStatus(taskScriptDO.getTaskStatus());
                taskScriptAllDO.setScriptName(taskScriptDO.getScriptName());
                taskScriptAllDO.setScriptVariables(taskScriptDO.getScriptVariables());
                taskScriptAllDO.setScriptStorageType(ScriptStorageTypeEnum.CONTENT.name());
                taskScriptAllDO.setScriptContent(content);
                // Created as SUCCESS, not INIT, so TaskScriptAllConsume, which selects only INIT
                // rows, never claims these records.
                taskScriptAllDO.setProcessStatus(ProcessStatusEnum.SUCCESS.getCode());
                taskScriptAllDO.setCollectStartTime(version);
                taskScriptAllDO.setVersion(version);
                // Timestamps are copied from the source row rather than set to the current time.
                taskScriptAllDO.setGmtCreate(taskScriptDO.getGmtCreate());
                taskScriptAllDO.setGmtUpdate(taskScriptDO.getGmtUpdate());
                taskScriptAllDOMapper.insertSelective(taskScriptAllDO);
            }
        } catch (Exception e) {
            LoggerUtil.error(LOGGER, e, "task temp processData error, taskScriptDO.id:{}", taskScriptDO.getId());
        }
    }

    /**
     * Returns the first matching record, or null when there is none. The query has no ordering, so
     * with several records for one pair, which one is updated is not fixed.
     */
    private TaskScriptAllDO getTaskScript(String taskId, String platform) {
        TaskScriptAllDOExample example = new TaskScriptAllDOExample();
        TaskScriptAllDOExample.Criteria criteria = example.createCriteria();
        criteria.andTaskIdEqualTo(taskId);
        criteria.andTaskPlatformEqualTo(platform);
        List<TaskScriptAllDO> taskScriptAllDOS = taskScriptAllDOMapper.selectByExample(example);
        if (CollectionUtils.isEmpty(taskScriptAllDOS)) {
            return null;
        }
        return taskScriptAllDOS.get(0);
    }


    /**
     * Keyset page of up to 100 source rows with id > startId, in ascending id order, with no
     * status filter.
     */
    private List<TaskScriptDO> queryData(Long startId) {
        TaskScriptDOExample example = new TaskScriptDOExample();
        TaskScriptDOExample.Criteria criteria = example.createCriteria();
        criteria.andIdGreaterThan(startId);
        example.setOrderByClause("id asc");
        example.setLimit(100L);
        return taskScriptDOMapper.selectByExample(example);
    }

}
