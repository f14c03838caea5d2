/*
 * Mapper for task_variable with delete by criteria, insert through insertSelective, and select by
 * criteria. There is no update.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.TaskVariableDO;
import com.rallavex.ame.common.dao.dataobject.TaskVariableDOExample;

import java.util.List;

/**
 * 表 task_variable
 */
public interface TaskVariableDOMapper {
    int deleteByExample(TaskVariableDOExample example);

    int insertSelective(TaskVariableDO record);

    List<TaskVariableDO> selectByExample(TaskVariableDOExample example);
}
