/*
 * Polls task log delta rows in INIT status on a schedule and runs template extraction for each row
 * on a fixed pool of worker threads. consume pages through the rows by ascending id, 100 at a
 * time, and hands each row to the pool. processData then claims the row with a conditional INIT to
 * PROCESSING update, fills in a missing task id by looking up the script by name and platform,
 * calls TaskScriptTemplateService.extractTemplate, and records SUCCESS or FAILURE. Every status
 * change goes through modifyStatus, which updates a row only while it is still in the expected
 * status, so a row claimed by one run is skipped by any other.
 */
package com.rallavex.ame.core.service.scripttemplate;

import com.rallavex.ame.common.dao.dataobject.TaskLogDeltaDO;
import com.rallavex.ame.common.dao.dataobject.TaskLogDeltaDOExample;
import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDOExample;
import com.rallavex.ame.common.dao.mapper.TaskLogDeltaDOMapper;
import com.rallavex.ame.common.dao.mapper.TaskScriptAllDOMapper;
import com.rallavex.ame.common.util.constants.CommonConstants;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.NamedThreadFactory;
import com.rallavex.ame.core.service.model.ingestion.ProcessStatusEnum;

import java.util.Date;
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
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@EnableScheduling
@EnableAsync
@Component
public class TaskLogConsume {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskLogConsume.class);

    @Resource
    private TaskLogDeltaDOMapper taskLogDeltaDOMapper;

    @Resource
    private TaskScriptAllDOMapper taskScriptAllDOMapper;

    @Resource
    private TaskScriptTemplateService taskScriptTemplateService;

    /**
     * The pool has ten core and ten maximum threads, and the semaphore also has ten permits. At
     * most ten submitted tasks are outstanding at once, far below the 1000-slot queue.
     */
    private final ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(
            10, 10, 100,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(1000),
            new NamedThreadFactory("TaskLogConsume"));

    // 限制同时处理中的任务数
    private final Semaphore semaphore = new Semaphore(10);

    @Async
    @Scheduled(fixedDelay = 60 * CommonConstants.MILLISECONDS, initialDelay = 30 * CommonConstants.MILLISECONDS)
    public void consume() {
        try {
            LoggerUtil.info(LOGGER, "TaskLogConsume consume");
            List<TaskLogDeltaDO> taskLogDeltas = null;
            // This is a keyset cursor: each batch asks for ids greater than the last id handed to
            // the pool. For example, a batch whose last id is 100 makes the next query start above
            // 100.
            Long startId = 0L;
            do {
                LoggerUtil.info(LOGGER, "TaskLogConsume queryData, startId:{}", startId);
                taskLogDeltas = queryData(startId);
                if (CollectionUtils.isNotEmpty(taskLogDeltas)) {
                    LoggerUtil.info(LOGGER, "TaskLogConsume queryData, count:{}", taskLogDeltas.size());
                    for (TaskLogDeltaDO taskLogDeltaDO : taskLogDeltas) {
                        // The cursor moves before the row is submitted, so the next query skips
                        // rows already queued even if their workers have not yet claimed them.
                        startId = taskLogDeltaDO.getId();
                        // This blocks the polling thread until one of the ten permits is free, so
                        // polling pauses while ten rows are in progress. The worker releases the
                        // permit in its finally block whatever processData does.
                        semaphore.acquire();
                        poolExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    processData(taskLogDeltaDO);
                                } catch (Throwable e) {
                                    LoggerUtil.error(LOGGER, e, "task log consume processData error, id:{}", taskLogDeltaDO.getId());
                                } finally {
                                    semaphore.release();
                                }
                            }
                        });
                    }
                }  else {
                    LoggerUtil.info(LOGGER, "TaskLogConsume queryData, empty");
                }
            } while (CollectionUtils.isNotEmpty(taskLogDeltas));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The row is claimed first. If the conditional update changes nothing, the row was already
     * taken or finished elsewhere and is left alone. Any Exception after the claim, including the
     * missing-task-id case, moves the row from PROCESSING to FAILURE. The row is not read again,
     * because queryData only reads INIT rows.
     */
    private void processData(TaskLogDeltaDO taskLogDeltaDO) {
        try {
            if (!lockData(taskLogDeltaDO.getId())) {
                return;
            }

            boolean isHandled = fillTaskInfo(taskLogDeltaDO);
            if (!isHandled) {
                throw new RuntimeException("task log info missing, maybe is taskId");
            }

            Long start = System.currentTimeMillis();
            taskScriptTemplateService.extractTemplate(taskLogDeltaDO);
            Long end = System.currentTimeMillis();

            LoggerUtil.info(LOGGER, "TaskLogConsume processData cost:{}", end - start);
            makeSuccess(taskLogDeltaDO.getId());
        } catch (Exception e) {
            LoggerUtil.error(LOGGER, e, "TaskLogConsume processData error, id:{}", taskLogDeltaDO.getId());
            makeFailure(taskLogDeltaDO.getId());
        }
    }

    /**
     * Returns true at once when the row already has a task id. Otherwise it needs a task name and
     * a TaskScriptAllDO matching that name and the row's platform. The match's task id is written
     * both to the table and to the in-memory row, so extractTemplate sees it.
     */
    private boolean fillTaskInfo(TaskLogDeltaDO taskLogDeltaDO) {
        String taskId = taskLogDeltaDO.getTaskId();
        String taskName = taskLogDeltaDO.getTaskName();
        String taskPlatform = taskLogDeltaDO.getTaskPlatform();
        if (StringUtils.isBlank(taskId)) {
            if (StringUtils.isBlank(taskLogDeltaDO.getTaskName())) {
                return false;
            }

            TaskScriptAllDO taskScriptAllDO = getTaskScript(taskPlatform, taskName);
            if (Objects.isNull(taskScriptAllDO)) {
                return false;
            }

            // 按任务名查到的taskId回填到日志记录
            updateLogTaskId(taskScriptAllDO.getTaskId(), taskLogDeltaDO.getId());
            taskLogDeltaDO.setTaskId(taskScriptAllDO.getTaskId());
        }

        return true;
    }

    /**
     * Writes only taskId and gmtUpdate, because updateByExampleSelective skips null fields; the
     * status column is untouched.
     */
    private boolean updateLogTaskId(String taskId, Long logPk) {
        TaskLogDeltaDOExample example = new TaskLogDeltaDOExample();
        TaskLogDeltaDOExample.Criteria criteria = example.createCriteria();
        criteria.andIdEqualTo(logPk);

        TaskLogDeltaDO updateData = new TaskLogDeltaDO();
        updateData.setTaskId(taskId);
        updateData.setGmtUpdate(new Date());

        int cnt = taskLogDeltaDOMapper.updateByExampleSelective(updateData, example);
        return cnt > 0;
    }

    /**
     * No order is set, so when several scripts share the name and platform this returns whichever
     * row the database lists first. It returns null when none match.
     */
    private TaskScriptAllDO getTaskScript(String platform, String taskName) {
        TaskScriptAllDOExample example = new TaskScriptAllDOExample();
        TaskScriptAllDOExample.Criteria criteria = example.createCriteria();
        criteria.andTaskNameEqualTo(taskName);
        criteria.andTaskPlatformEqualTo(platform);
        List<TaskScriptAllDO> taskScriptAllDOS = taskScriptAllDOMapper.selectByExample(example);
        if (CollectionUtils.isEmpty(taskScriptAllDOS)) {
            return null;
        }

        return taskScriptAllDOS.get(0);
    }

    private boolean lockData(Long id) {
        return modifyStatus(id, ProcessStatusEnum.INIT, ProcessStatusEnum.PROCESSING);
    }

    private void makeSuccess(Long id) {
        modifyStatus(id, ProcessStatusEnum.PROCESSING, ProcessStatusEnum.SUCCESS);
    }

    private void makeFailure(Long id) {
        modifyStatus(id, ProcessStatusEnum.PROCESSING, ProcessStatusEnum.FAILURE);
    }

    /**
     * This is a compare-and-set on process status. The WHERE clause holds both the id and the
     * expected current status, so the update touches at most one row and only while it is still in
     * curStatus. A true result means this caller made the change.
     */
    private boolean modifyStatus(Long id, ProcessStatusEnum curStatus, ProcessStatusEnum updateStatus) {
        TaskLogDeltaDOExample example = new TaskLogDeltaDOExample();
        TaskLogDeltaDOExample.Criteria criteria = example.createCriteria();
        criteria.andIdEqualTo(id);
        criteria.andProcessStatusEqualTo(curStatus.getCode());

        TaskLogDeltaDO updateData = new TaskLogDeltaDO();
        updateData.setProcessStatus(updateStatus.getCode());
        updateData.setGmtUpdate(new Date());

        int cnt = taskLogDeltaDOMapper.updateByExampleSelective(updateData, example);
        return cnt > 0;
    }

    /**
     * Returns up to 100 INIT rows with id above startId in ascending order. consume relies on that
     * order to advance its cursor to the last id of each batch.
     */
    protected List<TaskLogDeltaDO> queryData(Long startId) {
        TaskLogDeltaDOExample example = new TaskLogDeltaDOExample();
        TaskLogDeltaDOExample.Criteria criteria = example.createCriteria();
        criteria.andIdGreaterThan(startId);
        criteria.andProcessStatusEqualTo(ProcessStatusEnum.INIT.getCode());

        // 每批最多100条
        example.setOrderByClause("id asc");
        example.setLimit(100L);

        return taskLogDeltaDOMapper.selectByExample(example);
    }
}
