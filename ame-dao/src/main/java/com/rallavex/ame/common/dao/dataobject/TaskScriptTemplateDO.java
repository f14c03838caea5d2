/*
 * One script template per task, with task version, the last log id used, the log content and the
 * collect time.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.Date;

import lombok.Data;

/**
 * 从任务日志学到的脚本模板，表 task_script_template
 */
@Data
public class TaskScriptTemplateDO {
    private Long id;
    private String taskId;
    private String taskPlatform;
    private String taskName;
    private Long taskVersion;
    private Long lastLogId;
    private String logContent;
    private Long collectStartTime;
    private Date gmtCreate;
    private Date gmtUpdate;
}
