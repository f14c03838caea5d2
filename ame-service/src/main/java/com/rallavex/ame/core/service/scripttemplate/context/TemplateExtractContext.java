/*
 * Mutable holder passed through template extraction. It holds the log delta being processed, the
 * task's full script row, the SQL grammar type, and the template and template SQL rows already
 * stored. It also holds the templates extracted from this log and two change flags. Both flags are
 * boxed Booleans, so they are null until a step sets them.
 */
package com.rallavex.ame.core.service.scripttemplate.context;

import com.rallavex.ame.common.dao.dataobject.TaskLogDeltaDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateSqlDO;
import com.rallavex.ame.core.service.model.script.SqlGrammarTypeEnum;

import java.util.List;

import lombok.Data;

/**
 * 模板抽取上下文
 */
@Data
public class TemplateExtractContext {

    private TaskLogDeltaDO taskLogDeltaDO;

    private TaskScriptAllDO taskScriptAllDO;

    private SqlGrammarTypeEnum sqlGrammarTypeEnum;

    /**
     * 已有的模板sql
     */
    private List<TaskScriptTemplateSqlDO> taskScriptTemplateSqlDOS;

    private TaskScriptTemplateDO taskScriptTemplateDO;

    private Boolean taskVersionChange;

    /**
     * 本次日志抽取出的模板sql
     */
    private List<TemplateSqlModel> templateSqlModels;

    private Boolean isTemplateChange;
}
