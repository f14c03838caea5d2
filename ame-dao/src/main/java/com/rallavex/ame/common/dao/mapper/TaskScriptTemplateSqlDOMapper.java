/*
 * Mapper for task_script_template_sql, the per-template SQL rows found by templateId. It deletes
 * by criteria, inserts with the id written back, selects, and updates by primary key.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateSqlDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateSqlDOExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 表 task_script_template_sql
 */
public interface TaskScriptTemplateSqlDOMapper {
    /**
     * Deletes every row the example matches, so an example with no criteria targets the whole
     * table.
     */
    int deleteByExample(TaskScriptTemplateSqlDOExample example);

    /**
     * 插入非空字段，并把生成的 id 回填到 record
     */
    int insertSelective(TaskScriptTemplateSqlDO record);

    List<TaskScriptTemplateSqlDO> selectByExample(TaskScriptTemplateSqlDOExample example);

    int updateByPrimaryKeySelective(@Param("record") TaskScriptTemplateSqlDO record);
}
