package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDO;

/**
 * 表 task_script_all 的手写语句
 */
public interface MyTaskScriptAllDOMapper {
    /**
     * 插入，(task_id, task_platform) 已存在时更新该行（保留 gmt_create）
     */
    int upsert(TaskScriptAllDO record);
}
