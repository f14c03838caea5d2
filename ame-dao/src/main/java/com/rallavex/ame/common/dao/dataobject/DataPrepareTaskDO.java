/*
 * Holds a task's type, name, sync status and id, and a numeric process status.
 */
package com.rallavex.ame.common.dao.dataobject;

import lombok.Data;

/**
 * 已提交的数据准备任务，表 data_prepare_task
 */
@Data
public class DataPrepareTaskDO {
    private String taskType;
    private String taskName;
    private String syncStatus;
    private String syncId;
    private Integer processStatus;
}
