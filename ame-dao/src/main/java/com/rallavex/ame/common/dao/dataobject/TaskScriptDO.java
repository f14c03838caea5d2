/*
 * One task script waiting to be processed. It can be built empty or copied from a task_script_all
 * row.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.Date;

import lombok.Data;

/**
 * 待消费的任务脚本，表 task_script
 */
@Data
public class TaskScriptDO {
    private Long id;
    private String datasourceType;
    private String datasourceName;
    private String databaseName;
    private String schemaName;
    private String taskId;
    private String taskPlatform;
    private String taskName;
    private String taskStatus;
    private String scriptName;
    private String scriptStorageType;
    private String scriptContent;
    private String scriptVariables;
    private Integer processStatus;
    private Long collectStartTime;
    private Date gmtCreate;
    private Date gmtUpdate;

    /**
     * Kept so the empty form stays available next to the copy constructor.
     */
    public TaskScriptDO() {
    }

    /**
     * 由 task_script_all 的行构造，供 TaskConsumeDbTask.processScript 重新处理
     */
    public TaskScriptDO(TaskScriptAllDO taskScriptAllDO) {
        // A null source throws NullPointerException here. The id copied is the task_script_all
        // row's id.
        this.id = taskScriptAllDO.getId();
        this.datasourceType = taskScriptAllDO.getDatasourceType();
        this.datasourceName = taskScriptAllDO.getDatasourceName();
        this.databaseName = taskScriptAllDO.getDatabaseName();
        this.schemaName = taskScriptAllDO.getSchemaName();
        this.taskId = taskScriptAllDO.getTaskId();
        this.taskPlatform = taskScriptAllDO.getTaskPlatform();
        this.taskName = taskScriptAllDO.getTaskName();
        this.taskStatus = taskScriptAllDO.getTaskStatus();
        this.scriptName = taskScriptAllDO.getScriptName();
        this.scriptStorageType = taskScriptAllDO.getScriptStorageType();
        this.scriptContent = taskScriptAllDO.getScriptContent();
        this.scriptVariables = taskScriptAllDO.getScriptVariables();
        // processStatus, gmtCreate and gmtUpdate are not copied, so they stay null.
        this.collectStartTime = taskScriptAllDO.getCollectStartTime();
    }
}
