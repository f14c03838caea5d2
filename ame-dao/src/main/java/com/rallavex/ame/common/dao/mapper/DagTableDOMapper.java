/*
 * Mapper for dag_table with just insert and update by primary key.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.DagTableDO;

/**
 * 表 dag_table
 */
public interface DagTableDOMapper {
    int insert(DagTableDO record);

    int updateByPrimaryKey(DagTableDO record);
}
