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

    public TaskScriptDO() {
    }

    /**
     * 由 task_script_all 的行构造，供 TaskConsumeDbTask.processScript 重新处理
     */
    public TaskScriptDO(TaskScriptAllDO all) {
        this.id = all.getId();
        this.datasourceType = all.getDatasourceType();
        this.datasourceName = all.getDatasourceName();
        this.databaseName = all.getDatabaseName();
        this.schemaName = all.getSchemaName();
        this.taskId = all.getTaskId();
        this.taskPlatform = all.getTaskPlatform();
        this.taskName = all.getTaskName();
        this.taskStatus = all.getTaskStatus();
        this.scriptName = all.getScriptName();
        this.scriptStorageType = all.getScriptStorageType();
        this.scriptContent = all.getScriptContent();
        this.scriptVariables = all.getScriptVariables();
        this.collectStartTime = all.getCollectStartTime();
    }
}
