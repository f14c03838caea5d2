/*
 * Mapper for dag_script_graph edges between scripts. It counts, deletes and selects by Example
 * criteria, inserts edges, and makes selective updates by criteria or by primary key.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.DagScriptGraphDO;
import com.rallavex.ame.common.dao.dataobject.DagScriptGraphDOExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 表 dag_script_graph
 */
public interface DagScriptGraphDOMapper {
    long countByExample(DagScriptGraphDOExample example);

    int deleteByExample(DagScriptGraphDOExample example);

    int insert(DagScriptGraphDO record);

    List<DagScriptGraphDO> selectByExample(DagScriptGraphDOExample example);

    /**
     * DaoRulesTest sets only processBatchNo on the record and gets back the number of matched
     * rows, so this call can restamp a batch number on a set of edges.
     */
    int updateByExampleSelective(@Param("record") DagScriptGraphDO record, @Param("example") DagScriptGraphDOExample example);

    int updateByPrimaryKeySelective(@Param("record") DagScriptGraphDO record);
}
