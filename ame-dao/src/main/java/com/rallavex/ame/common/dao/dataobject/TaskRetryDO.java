/*
 * One retry entry per task and platform, with its status, next retry time, retry count and linked
 * message record id.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.Date;

import lombok.Data;

/**
 * 待重试的任务，每个 (task_id, task_platform) 一行，表 task_retry
 */
@Data
public class TaskRetryDO {
    private Long id;
    private String taskId;
    private String taskPlatform;
    private String taskName;
    private Integer processStatus;
    private Long nextRetryTime;
    private Integer retryCnt;
    private Long msgRecordId;
    private Date gmtCreate;
    private Date gmtUpdate;
}
