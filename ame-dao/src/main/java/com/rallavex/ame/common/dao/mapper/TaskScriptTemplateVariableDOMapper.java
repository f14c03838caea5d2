/*
 * Mapper for task_script_template_variable. It deletes and selects by Example criteria, inserts
 * through insertSelective, and makes selective updates to a row by its primary key.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateVariableDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateVariableDOExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 表 task_script_template_variable
 */
public interface TaskScriptTemplateVariableDOMapper {
    int deleteByExample(TaskScriptTemplateVariableDOExample example);

    int insertSelective(TaskScriptTemplateVariableDO record);

    List<TaskScriptTemplateVariableDO> selectByExample(TaskScriptTemplateVariableDOExample example);

    int updateByPrimaryKeySelective(@Param("record") TaskScriptTemplateVariableDO record);
}
