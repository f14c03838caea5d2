/*
 * Mapper for task_script_template. It inserts, selects by criteria, and updates by primary key.
 * After insertSelective, the record carries its new id, which template SQL rows use as their
 * templateId.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateDOExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 表 task_script_template
 */
public interface TaskScriptTemplateDOMapper {
    /**
     * 插入非空字段，并把生成的 id 回填到 record
     */
    int insertSelective(TaskScriptTemplateDO record);

    List<TaskScriptTemplateDO> selectByExample(TaskScriptTemplateDOExample example);

    int updateByPrimaryKeySelective(@Param("record") TaskScriptTemplateDO record);
}
