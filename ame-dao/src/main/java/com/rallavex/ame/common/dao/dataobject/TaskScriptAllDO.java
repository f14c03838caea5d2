/*
 * Latest script per task and platform. It carries the same script fields as TaskScriptDO plus a
 * version, and it is the source of TaskScriptDO's copy constructor.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.Date;

import lombok.Data;

/**
 * 每个任务 (task_id, task_platform) 的最新脚本，表 task_script_all
 */
@Data
public class TaskScriptAllDO {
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
    /**
     * The version field has no counterpart in TaskScriptDO, so the copy leaves it behind.
     */
    private Long version;
    private Date gmtCreate;
    private Date gmtUpdate;
}
