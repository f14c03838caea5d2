/*
 * Mapper for task_script. It counts and selects by Example criteria, inserts through
 * insertSelective, and makes selective updates to a row by its primary key.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.TaskScriptDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptDOExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 表 task_script
 */
public interface TaskScriptDOMapper {
    long countByExample(TaskScriptDOExample example);

    int insertSelective(TaskScriptDO record);

    List<TaskScriptDO> selectByExample(TaskScriptDOExample example);

    int updateByPrimaryKeySelective(@Param("record") TaskScriptDO record);
}
