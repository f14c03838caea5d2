package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.TaskRetryDO;

/**
 * 表 task_retry 的手写语句
 */
public interface MyTaskRetryDOMapper {
    /**
     * 插入，(task_id, task_platform) 已存在时重新设置重试信息（保留 gmt_create）
     */
    int upsert(TaskRetryDO record);
}
