/*
 * Mapper for dag_script nodes. It deletes by criteria or by id, inserts, selects by criteria, and
 * makes selective updates either to the rows matching an example or to the row with the record's
 * id.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.DagScriptDO;
import com.rallavex.ame.common.dao.dataobject.DagScriptDOExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 表 dag_script
 */
public interface DagScriptDOMapper {
    int deleteByExample(DagScriptDOExample example);

    int deleteByPrimaryKey(Long id);

    int insert(DagScriptDO record);

    List<DagScriptDO> selectByExample(DagScriptDOExample example);

    int updateByExampleSelective(@Param("record") DagScriptDO record, @Param("example") DagScriptDOExample example);

    int updateByPrimaryKeySelective(@Param("record") DagScriptDO record);
}
