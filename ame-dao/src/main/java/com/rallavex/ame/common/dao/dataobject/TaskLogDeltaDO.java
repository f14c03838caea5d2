/*
 * One log entry for a task: task id, name and platform, the content, a log id, and a process
 * status.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.Date;

import lombok.Data;

/**
 * 任务运行日志（增量），表 task_log_delta
 */
@Data
public class TaskLogDeltaDO {
    private Long id;
    private String taskId;
    private String taskName;
    private String taskPlatform;
    private String content;
    private Long logId;
    private Long collectStartTime;
    private Integer processStatus;
    private Date gmtUpdate;
}
