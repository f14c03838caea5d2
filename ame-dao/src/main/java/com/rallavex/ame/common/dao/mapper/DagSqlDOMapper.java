/*
 * Mapper for dag_sql that only inserts rows and selects the rows matching an Example's criteria.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.DagSqlDO;
import com.rallavex.ame.common.dao.dataobject.DagSqlDOExample;

import java.util.List;

/**
 * 表 dag_sql
 */
public interface DagSqlDOMapper {
    int insert(DagSqlDO record);

    List<DagSqlDO> selectByExample(DagSqlDOExample example);
}
