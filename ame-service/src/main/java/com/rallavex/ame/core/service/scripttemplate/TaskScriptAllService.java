/*
 * Declares a lookup of a stored whole-script record by task id and platform.
 */
package com.rallavex.ame.core.service.scripttemplate;

import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDO;

public interface TaskScriptAllService {

    TaskScriptAllDO getByTaskId(String taskId, String platform);
}
