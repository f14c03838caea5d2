/*
 * Drains pending whole-script rows on a fixed schedule, paging through rows still in INIT status
 * in ascending id order, 100 at a time. Each row is first claimed by a conditional status update
 * from INIT to PROCESSING, so a row whose claim fails is skipped. A claimed row is converted to a
 * TaskScriptDO and handed to the ingestion task's script processing. The row is then marked
 * SUCCESS, or FAILURE if processing throws. A run ends only when a page comes back empty.
 */
package com.rallavex.ame.core.service.scripttemplate;

import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDOExample;
import com.rallavex.ame.common.dao.dataobject.TaskScriptDO;
import com.rallavex.ame.common.dao.mapper.TaskScriptAllDOMapper;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.core.service.ingestion.TaskConsumeDbTask;
import com.rallavex.ame.core.service.model.ingestion.ProcessStatusEnum;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@EnableScheduling
@Component
public class TaskScriptAllConsume {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskScriptAllConsume.class);

    @Autowired
    private TaskScriptAllDOMapper taskScriptAllDOMapper;

    @Autowired
    private TaskConsumeDbTask taskConsumeDbTask;

    /**
     * The first run starts 100 s after startup, then each later run follows with an 80 s fixed
     * delay.
     */
    @Async
    @Scheduled(fixedDelay = 80000, initialDelay = 100000)
    public void consume() {
        LoggerUtil.info(LOGGER, "TaskScriptAllConsume");
        List<TaskScriptAllDO> taskScriptAllDOS = null;
        // Keyset cursor: starting at 0 makes the first page begin at the lowest id.
        long endId = 0L;
        try {
            // The loop has no fixed page count; it keeps going while INIT rows exist beyond the
            // cursor.
            do {
                LoggerUtil.info(LOGGER, "TaskScriptAllConsume queryData, time:{}, endId:{}", System.currentTimeMillis(), endId);
                taskScriptAllDOS = queryData(endId);
                if (CollectionUtils.isNotEmpty(taskScriptAllDOS)) {
                    LoggerUtil.info(LOGGER, "TaskScriptAllConsume queryData, size:{}", taskScriptAllDOS.size());
                    for (TaskScriptAllDO taskScriptAllDO : taskScriptAllDOS) {
                        processData(taskScriptAllDO);
                        // The cursor advances past every row in the page, including rows whose
                        // claim failed. For example, a page with ids 5..230 makes the next query
                        // ask for id > 230.
                        endId = taskScriptAllDO.getId();
                    }
                    LoggerUtil.info(LOGGER, "TaskScriptAllConsume taskLogDeltas:{}, endId:{}", taskScriptAllDOS.size(),
                            endId);
                }
            } while (CollectionUtils.isNotEmpty(taskScriptAllDOS));
        } catch (Throwable e) {
            LoggerUtil.error(LOGGER, e, "TaskScriptAllConsume consume error");
        }
    }

    private void processData(TaskScriptAllDO taskScriptAllDO) {
        try {
            // The claim fails when the row is no longer INIT, for example when another consumer
            // moved it first; such rows are skipped silently.
            if (!lockData(taskScriptAllDO.getId())) {
                return;
            }
            process(taskScriptAllDO);
        } catch (Throwable e) {
            LoggerUtil.error(LOGGER, e, "TaskRetryConsume processData error, id:{}", taskScriptAllDO.getId());
        }
    }

    private void process(TaskScriptAllDO taskScriptAllDO) {
        try {
            TaskScriptDO taskScriptDO = new TaskScriptDO(taskScriptAllDO);
            taskConsumeDbTask.processScript(taskScriptDO);
            //更新状态为成功
            makeSuccess(taskScriptAllDO);
        } catch (Exception e) {
            LoggerUtil.error(LOGGER, e, "task script all process error, taskId:{}", taskScriptAllDO.getTaskId());
            makeFailure(taskScriptAllDO);
        }
    }

    private void makeFailure(TaskScriptAllDO taskScriptAllDO) {
        modifyStatus(taskScriptAllDO.getId(), ProcessStatusEnum.PROCESSING, ProcessStatusEnum.FAILURE);
    }

    private void makeSuccess(TaskScriptAllDO taskScriptAllDO) {
        modifyStatus(taskScriptAllDO.getId(), ProcessStatusEnum.PROCESSING, ProcessStatusEnum.SUCCESS);
    }

    /**
     * Compare-and-set on status: it updates only when the id matches and the status is still
     * curStatus, writing just the status and gmtUpdate. It returns true if at least one row
     * changed, and false for an unknown id or a different current status.
     */
    private boolean modifyStatus(Long id, ProcessStatusEnum curStatus, ProcessStatusEnum updateStatus) {
        TaskScriptAllDOExample taskScriptAllDOExample = new TaskScriptAllDOExample();
        TaskScriptAllDOExample.Criteria criteria = taskScriptAllDOExample.createCriteria();
        criteria.andIdEqualTo(id);
        criteria.andProcessStatusEqualTo(curStatus.getCode());
        TaskScriptAllDO taskScriptAllDO = new TaskScriptAllDO();
        taskScriptAllDO.setProcessStatus(updateStatus.getCode());
        taskScriptAllDO.setGmtUpdate(new Date());
        int cnt = taskScriptAllDOMapper.updateByExampleSelective(taskScriptAllDO, taskScriptAllDOExample);
        return cnt > 0;
    }

    /**
     * Claims the row; a false result means it was not INIT at update time.
     */
    private boolean lockData(Long id) {
        return modifyStatus(id, ProcessStatusEnum.INIT, ProcessStatusEnum.PROCESSING);
    }

    /**
     * Selects at most 100 INIT rows with id > endId, in ascending id order, so repeated calls walk
     * the table once.
     */
    private List<TaskScriptAllDO> queryData(long endId) {
        TaskScriptAllDOExample taskScriptAllDOExample = new TaskScriptAllDOExample();
        TaskScriptAllDOExample.Criteria criteria = taskScriptAllDOExample.createCriteria();
        criteria.andProcessStatusEqualTo(ProcessStatusEnum.INIT.getCode());
        criteria.andIdGreaterThan(endId);
        taskScriptAllDOExample.setOrderByClause("id asc");
        taskScriptAllDOExample.setLimit(100L);
        return taskScriptAllDOMapper.selectByExample(taskScriptAllDOExample);
    }
}
