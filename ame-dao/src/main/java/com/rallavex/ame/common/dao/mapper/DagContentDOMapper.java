/*
 * Mapper for the ame_dag_content table: counts, deletes and selects rows that match an Example's
 * criteria, inserts a row, and rewrites a row found by its primary key.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.DagContentDO;
import com.rallavex.ame.common.dao.dataobject.DagContentDOExample;

import java.util.List;

/**
 * 表 ame_dag_content
 */
public interface DagContentDOMapper {
    long countByExample(DagContentDOExample example);

    int deleteByExample(DagContentDOExample example);

    int insert(DagContentDO record);

    List<DagContentDO> selectByExample(DagContentDOExample example);

    int updateByPrimaryKey(DagContentDO record);
}
