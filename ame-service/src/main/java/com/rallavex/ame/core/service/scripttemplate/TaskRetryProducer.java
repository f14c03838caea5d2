/*
 * Turns ingestion message records into task retry rows on a schedule. consume pages by ascending
 * id, 100 at a time, through records whose retry status is INIT and that match fixed status,
 * message type and tenant filters. For each record, processData claims it with a conditional INIT
 * to PROCESSING update on retry status, parses the message JSON into an AirflowLineageEvent, and
 * checks its task. It then upserts a TaskRetryDO in INIT with next retry time 0, which
 * TaskRetryConsume picks up. The record ends in SUCCESS after the upsert or in FAILURE on any
 * Throwable, so it is not read again.
 */
package com.rallavex.ame.core.service.scripttemplate;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.dao.dataobject.BigMetaIngestionMsgRecordDO;
import com.rallavex.ame.common.dao.dataobject.BigMetaIngestionMsgRecordDOExample;
import com.rallavex.ame.common.dao.dataobject.TaskRetryDO;
import com.rallavex.ame.common.dao.dataobject.TaskRetryDOExample;
import com.rallavex.ame.common.dao.mapper.BigMetaIngestionMsgRecordDOMapper;
import com.rallavex.ame.common.dao.mapper.MyTaskRetryDOMapper;
import com.rallavex.ame.common.dao.mapper.TaskRetryDOMapper;
import com.rallavex.ame.common.util.constants.CommonConstants;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.core.service.model.ingestion.ProcessStatusEnum;
import com.rallavex.ame.core.service.model.message.AirflowLineageEvent;
import com.rallavex.ame.core.service.model.message.ContentInfo;
import com.rallavex.ame.core.service.model.message.MsgTypeEnum;
import com.rallavex.ame.core.service.model.message.TaskInfo;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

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

/**
 * 大元数据数据摄入的数据消费
 * 作用：将数据写入task_retry表
 *
 */
@EnableScheduling
@EnableAsync
@Component
public class TaskRetryProducer {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskRetryProducer.class);

    @Resource
    private TaskRetryDOMapper taskRetryDOMapper;

    @Resource
    private MyTaskRetryDOMapper myTaskRetryDOMapper;

    @Resource
    private BigMetaIngestionMsgRecordDOMapper bigMetaIngestionMsgRecordDOMapper;

    @Async
    @Scheduled(fixedDelay = 50 * CommonConstants.MILLISECONDS, initialDelay = 30 * CommonConstants.MILLISECONDS)
    public void consume() {
        try {
            LoggerUtil.info(LOGGER, "TaskRetryProducer consume");
            List<BigMetaIngestionMsgRecordDO> bigMetaIngestionMsgRecordDOS = null;
            // The cursor moves after each record, including records whose claim failed, so the
            // next query asks only for ids above the last one seen.
            Long startId = 0L;
            do {
                LoggerUtil.info(LOGGER, "TaskRetryProducer queryData, startId:{}", startId);
                bigMetaIngestionMsgRecordDOS = queryData(startId);
                if (CollectionUtils.isNotEmpty(bigMetaIngestionMsgRecordDOS)) {
                    LoggerUtil.info(LOGGER, "TaskRetryProducer queryData, count:{}", bigMetaIngestionMsgRecordDOS.size());
                    for (BigMetaIngestionMsgRecordDO bigMetaIngestionMsgRecordDO : bigMetaIngestionMsgRecordDOS) {
                        processData(bigMetaIngestionMsgRecordDO);
                        startId = bigMetaIngestionMsgRecordDO.getId();
                    }
                    LoggerUtil.info(LOGGER, "TaskRetryProducer startId:{}", startId);
                }
            } while (CollectionUtils.isNotEmpty(bigMetaIngestionMsgRecordDOS));
        } catch (Throwable e) {
            LoggerUtil.error(LOGGER, e, "TaskRetryProducer consume error");
        }
    }

    /**
     * A failed claim skips the record without touching it. Any Throwable after the claim sets the
     * retry status to FAILURE, and queryData never reads such records again because it reads only
     * INIT. Such errors include a JSON parse error, a NullPointerException from missing content, a
     * failed precondition, or the virtual-platform rejection.
     */
    private void processData(BigMetaIngestionMsgRecordDO bigMetaIngestionMsgRecordDO) {
        try {
            if (!lockData(bigMetaIngestionMsgRecordDO.getId())) {
                return;
            }

            process(bigMetaIngestionMsgRecordDO);

            makeSuccess(bigMetaIngestionMsgRecordDO.getId());
        } catch (Throwable e) {
            LoggerUtil.error(LOGGER, e, "TaskRetryProducer processData error, id:{}", bigMetaIngestionMsgRecordDO.getId());
            makeFailure(bigMetaIngestionMsgRecordDO.getId());
        }
    }

    private void process(BigMetaIngestionMsgRecordDO bigMetaIngestionMsgRecordDO) {
        if (Objects.isNull(bigMetaIngestionMsgRecordDO)) {
            return;
        }
        // 获取message
        AirflowLineageEvent airflowLineageEvent = JSON.parseObject(bigMetaIngestionMsgRecordDO.getMsg(), AirflowLineageEvent.class);

        // 取content中的task
        ContentInfo contentInfo = airflowLineageEvent.getContent();
        TaskInfo taskInfo = contentInfo.getTask();
        // 参数检查
        Preconditions.checkNotNull(taskInfo, "taskInfo is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(taskInfo.getTaskId()), "taskId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(taskInfo.getPlatform()), "taskPlatform is null");

        // task为虚拟任务的, 不做处理
        if ("virtual".equalsIgnoreCase(taskInfo.getPlatform())) {
            // Throwing rather than returning makes processData record FAILURE instead of SUCCESS
            // for these records.
            throw new RuntimeException("virtual task not support");
        }

        TaskRetryDO taskRetryDO = new TaskRetryDO();
        taskRetryDO.setTaskId(taskInfo.getTaskId());
        taskRetryDO.setTaskPlatform(taskInfo.getPlatform());
        taskRetryDO.setTaskName(taskInfo.getTaskName());
        taskRetryDO.setProcessStatus(ProcessStatusEnum.INIT.getCode());
        // Zero is below any current epoch time, so TaskRetryConsume's next-retry-time filter
        // treats the row as due at once.
        taskRetryDO.setNextRetryTime(0L);
        taskRetryDO.setRetryCnt(0);
        // Keeps the source record's id on the retry row.
        taskRetryDO.setMsgRecordId(bigMetaIngestionMsgRecordDO.getId());
        taskRetryDO.setGmtCreate(new Date());
        taskRetryDO.setGmtUpdate(new Date());
        myTaskRetryDOMapper.upsert(taskRetryDO);
    }

    private TaskRetryDO getTaskRetryDO(String taskId, String platform) {
        TaskRetryDOExample example = new TaskRetryDOExample();
        TaskRetryDOExample.Criteria criteria = example.createCriteria();
        criteria.andTaskIdEqualTo(taskId);
        criteria.andTaskPlatformEqualTo(platform);
        List<TaskRetryDO> taskRetryDOS = taskRetryDOMapper.selectByExample(example);
        if (CollectionUtils.isEmpty(taskRetryDOS)) {
            return null;
        }

        return taskRetryDOS.get(0);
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
     * Uses the same compare-and-set pattern as the other consumers, but on the retry status
     * column, so the record's separate status field is left as it is.
     */
    private boolean modifyStatus(Long id, ProcessStatusEnum curStatus, ProcessStatusEnum updateStatus) {
        BigMetaIngestionMsgRecordDOExample example = new BigMetaIngestionMsgRecordDOExample();
        BigMetaIngestionMsgRecordDOExample.Criteria criteria = example.createCriteria();
        criteria.andIdEqualTo(id);
        criteria.andRetryStatusEqualTo(curStatus.getCode());

        BigMetaIngestionMsgRecordDO updateData = new BigMetaIngestionMsgRecordDO();
        updateData.setRetryStatus(updateStatus.getCode());
        updateData.setGmtUpdate(new Date());

        int cnt = bigMetaIngestionMsgRecordDOMapper.updateByExampleSelective(updateData, example);
        return cnt > 0;
    }

    /**
     * The literal status codes, message type and tenant id are fixed filters. Only INIT records
     * matching all of them are read, ascending by id above startId, 100 per page.
     */
    private List<BigMetaIngestionMsgRecordDO> queryData(Long startId) {
        BigMetaIngestionMsgRecordDOExample example = new BigMetaIngestionMsgRecordDOExample();
        BigMetaIngestionMsgRecordDOExample.Criteria criteria = example.createCriteria();
        criteria.andRetryStatusEqualTo(ProcessStatusEnum.INIT.getCode());
        List<Short> statusList = Arrays.asList((short) 2, (short) 3);
        criteria.andStatusIn(statusList);
        criteria.andMsgTypeEqualTo(MsgTypeEnum.NORMAL.name());
        criteria.andIdGreaterThan(startId);
        criteria.andTenantIdEqualTo(12345L);


        example.setOrderByClause("id asc");
        example.setLimit(100L);

        return bigMetaIngestionMsgRecordDOMapper.selectByExample(example);
    }
}
