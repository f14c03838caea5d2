/*
 * Mapper for table_script. It counts and selects by Example criteria, inserts through
 * insertSelective, and makes selective updates to a row by its primary key.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.TableScriptDO;
import com.rallavex.ame.common.dao.dataobject.TableScriptDOExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 表 table_script
 */
public interface TableScriptDOMapper {
    long countByExample(TableScriptDOExample example);

    int insertSelective(TableScriptDO record);

    List<TableScriptDO> selectByExample(TableScriptDOExample example);

    int updateByPrimaryKeySelective(@Param("record") TableScriptDO record);
}
