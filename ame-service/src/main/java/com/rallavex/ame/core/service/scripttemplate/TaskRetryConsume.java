/*
 * Re-runs tasks recorded in the task retry table on a schedule, one row at a time on the polling
 * thread. consume repeatedly fetches up to 100 INIT rows whose next retry time has passed,
 * earliest first. For each row it claims the row with a conditional INIT to PROCESSING update,
 * calls TaskRetryService.retryTask, and marks the row SUCCESS. A failed retry puts the row back to
 * INIT with a later next retry time and a higher retry count, which takes it out of the due set.
 */
package com.rallavex.ame.core.service.scripttemplate;

import com.rallavex.ame.common.dao.dataobject.TaskRetryDO;
import com.rallavex.ame.common.dao.dataobject.TaskRetryDOExample;
import com.rallavex.ame.common.dao.mapper.TaskRetryDOMapper;
import com.rallavex.ame.common.util.constants.CommonConstants;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.core.service.model.ingestion.ProcessStatusEnum;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 消费taskRetry表中的数据
 *
 */
@EnableScheduling
@EnableAsync
@Component
public class TaskRetryConsume {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskRetryConsume.class);

    @Resource
    private TaskRetryDOMapper taskRetryDOMapper;

    @Resource
    private TaskRetryService taskRetryService;

    @Async
    @Scheduled(fixedDelay = 70 * CommonConstants.MILLISECONDS, initialDelay = 30 * CommonConstants.MILLISECONDS)
    public void consume() {
        LoggerUtil.info(LOGGER, "TaskRetryConsume consume");
        try {
            List<TaskRetryDO> taskRetryDOS = null;
            // endId is only logged. Each query has no id cursor and relies on handled rows leaving
            // the due INIT set, either through a status change or a pushed-back retry time.
            Long endId = 0L;
            do {
                LoggerUtil.info(LOGGER, "TaskRetryConsume queryData, time:{}, endId:{}", System.currentTimeMillis(), endId);
                taskRetryDOS = queryData();
                if (CollectionUtils.isNotEmpty(taskRetryDOS)) {
                    LoggerUtil.info(LOGGER, "TaskRetryConsume queryData, size:{}", taskRetryDOS.size());
                    for (TaskRetryDO taskRetryDO : taskRetryDOS) {
                        processData(taskRetryDO);
                        endId = taskRetryDO.getId();
                    }
                    LoggerUtil.info(LOGGER, "TaskRetryConsume taskLogDeltas:{}, endId:{}", taskRetryDOS.size(), endId);
                }
            } while (CollectionUtils.isNotEmpty(taskRetryDOS));

        } catch (Throwable e) {
            LoggerUtil.error(LOGGER,  e,"TaskRetryConsume consume error");
        }
    }

    /**
     * A failed claim skips the row. A Throwable after the claim, for example from makeSuccess,
     * also reschedules the row through delayConsume.
     */
    private void processData(TaskRetryDO taskRetryDO) {
        try {
            if (!lockData(taskRetryDO.getId())) {
                return;
            }

            process(taskRetryDO);

        } catch (Throwable e) {
            LoggerUtil.error(LOGGER, e, "TaskRetryConsume processData error, id:{}", taskRetryDO.getId());
            delayConsume(taskRetryDO);
        }
    }

    /**
     * retryTask failures are caught here, so the row is rescheduled and makeSuccess is never
     * reached for it.
     */
    private void process(TaskRetryDO taskRetryDO) {
        String taskId = taskRetryDO.getTaskId();
        String taskPlatform = taskRetryDO.getTaskPlatform();
        try {
            taskRetryService.retryTask(taskId, taskPlatform);
        } catch (Exception e) {
            LoggerUtil.error(LOGGER, e, "task retry process error, taskId:{}", taskId);
            delayConsume(taskRetryDO);
            return;
        }

        makeSuccess(taskRetryDO.getId());
    }

    /**
     * Updates by primary key without checking the current status, moving the row from PROCESSING
     * straight back to INIT. For example, a row read with retryCnt 2 is saved with retryCnt 3 and
     * a next retry time computed from the current epoch milliseconds.
     */
    private void delayConsume(TaskRetryDO taskRetryDO) {
        TaskRetryDO updateDo = new TaskRetryDO();
        updateDo.setId(taskRetryDO.getId());
        updateDo.setProcessStatus(ProcessStatusEnum.INIT.getCode());

        // 从当前时间起延迟1天后再重试
        Long nextTime = System.currentTimeMillis() + CommonConstants.ONE_DAY_SECONDS * CommonConstants.MILLISECONDS;
        updateDo.setNextRetryTime(nextTime);
        updateDo.setRetryCnt(taskRetryDO.getRetryCnt() + 1);
        updateDo.setGmtUpdate(new Date());
        taskRetryDOMapper.updateByPrimaryKeySelective(updateDo);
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

    private boolean modifyStatus(Long id, ProcessStatusEnum curStatus, ProcessStatusEnum updateStatus) {
        TaskRetryDOExample example = new TaskRetryDOExample();
        TaskRetryDOExample.Criteria criteria = example.createCriteria();
        criteria.andIdEqualTo(id);
        criteria.andProcessStatusEqualTo(curStatus.getCode());

        TaskRetryDO updateData = new TaskRetryDO();
        updateData.setProcessStatus(updateStatus.getCode());
        updateData.setGmtUpdate(new Date());

        int cnt = taskRetryDOMapper.updateByExampleSelective(updateData, example);
        return cnt > 0;
    }

    /**
     * Rows written by TaskRetryProducer carry nextRetryTime 0, so they are due on the first run.
     * The comparison uses epoch milliseconds, and ordering by next retry time serves the
     * longest-waiting rows first.
     */
    private List<TaskRetryDO> queryData() {
        TaskRetryDOExample example = new TaskRetryDOExample();
        TaskRetryDOExample.Criteria criteria = example.createCriteria();
        criteria.andProcessStatusEqualTo(ProcessStatusEnum.INIT.getCode());
        criteria.andNextRetryTimeLessThanOrEqualTo(System.currentTimeMillis());

        example.setOrderByClause("next_retry_time asc");
        example.setLimit(100L);

        return taskRetryDOMapper.selectByExample(example);
    }
}
