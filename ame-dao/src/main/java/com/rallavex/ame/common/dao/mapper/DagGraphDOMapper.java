/*
 * Mapper for dag_graph edges. It only inserts an edge row and selects the rows that match an
 * Example's criteria.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.DagGraphDO;
import com.rallavex.ame.common.dao.dataobject.DagGraphDOExample;

import java.util.List;

/**
 * 表 dag_graph
 */
public interface DagGraphDOMapper {
    int insert(DagGraphDO record);

    List<DagGraphDO> selectByExample(DagGraphDOExample example);
}
