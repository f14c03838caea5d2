/*
 * Mapper for task_script_all. It inserts, selects by criteria, and makes selective updates by
 * example or by primary key. MyTaskScriptAllDOMapper.upsert writes one row per (task id,
 * platform).
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDOExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 表 task_script_all
 */
public interface TaskScriptAllDOMapper {
    int insertSelective(TaskScriptAllDO record);

    List<TaskScriptAllDO> selectByExample(TaskScriptAllDOExample example);

    int updateByExampleSelective(@Param("record") TaskScriptAllDO record, @Param("example") TaskScriptAllDOExample example);

    int updateByPrimaryKeySelective(@Param("record") TaskScriptAllDO record);
}
