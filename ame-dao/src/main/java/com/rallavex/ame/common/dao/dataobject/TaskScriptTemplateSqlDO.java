/*
 * One SQL of a template: its fingerprint, template and output SQL text, types, position in the
 * template, and owning template id.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.Date;

import lombok.Data;

/**
 * 脚本模板中的一条 sql，表 task_script_template_sql
 */
@Data
public class TaskScriptTemplateSqlDO {
    private Long id;
    private String taskId;
    private String taskPlatform;
    private Long templateId;
    private String templateSqlFingerprint;
    private String templateSql;
    private String outputSql;
    private String sqlType;
    private String sqlGrammarType;
    /**
     * Position of this SQL inside its template.
     */
    private Integer sqlIndex;
    private Long collectStartTime;
    private Date gmtCreate;
    private Date gmtUpdate;
}
