/*
 * One variable of a template SQL: name, values, position and predicted type, tied to its SQL by id
 * and fingerprint.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.Date;

import lombok.Data;

/**
 * 模板 sql 中的一个变量及其取值，表 task_script_template_variable
 */
@Data
public class TaskScriptTemplateVariableDO {
    private Long id;
    private String taskId;
    private String taskPlatform;
    private Long templateSqlId;
    private String templateSqlFingerprint;
    private String varName;
    private String varValues;
    private Integer varIndex;
    private String predictedType;
    private Long collectStartTime;
    private Date gmtCreate;
    private Date gmtUpdate;
}
