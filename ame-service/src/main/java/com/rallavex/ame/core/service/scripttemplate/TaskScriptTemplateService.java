/*
 * Declares lookups of a task's script template and its template SQL entries, both keyed by task id
 * and platform. It also declares template extraction driven by a single task log delta record.
 */
package com.rallavex.ame.core.service.scripttemplate;

import com.rallavex.ame.common.dao.dataobject.TaskLogDeltaDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateSqlDO;

import java.util.List;

public interface TaskScriptTemplateService {


    TaskScriptTemplateDO getTaskScriptTemplate(String taskId, String platform);

    List<TaskScriptTemplateSqlDO> getTemplateScriptSqls(String taskId, String platform);

    /**
     * 提取任务脚本模板
     */
    void extractTemplate(TaskLogDeltaDO taskLogDeltaDO);
}
