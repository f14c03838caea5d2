/*
 * Mapper for view_script. It counts and selects by Example criteria, inserts through
 * insertSelective, and makes selective updates to a row by its primary key.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.ViewScriptDO;
import com.rallavex.ame.common.dao.dataobject.ViewScriptDOExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 表 view_script
 */
public interface ViewScriptDOMapper {
    long countByExample(ViewScriptDOExample example);

    int insertSelective(ViewScriptDO record);

    List<ViewScriptDO> selectByExample(ViewScriptDOExample example);

    int updateByPrimaryKeySelective(@Param("record") ViewScriptDO record);
}
