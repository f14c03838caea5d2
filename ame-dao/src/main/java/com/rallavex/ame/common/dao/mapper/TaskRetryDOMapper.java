/*
 * Mapper for task_retry that reads and updates rows. Rows are created through
 * MyTaskRetryDOMapper.upsert, which keys on task id and platform.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.TaskRetryDO;
import com.rallavex.ame.common.dao.dataobject.TaskRetryDOExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 表 task_retry
 */
public interface TaskRetryDOMapper {
    List<TaskRetryDO> selectByExample(TaskRetryDOExample example);

    int updateByExampleSelective(@Param("record") TaskRetryDO record, @Param("example") TaskRetryDOExample example);

    int updateByPrimaryKeySelective(@Param("record") TaskRetryDO record);
}
