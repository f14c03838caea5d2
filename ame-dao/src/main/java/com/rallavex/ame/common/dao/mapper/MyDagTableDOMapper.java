package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.DagTableDO;

/**
 * 表 dag_table 的手写语句
 */
public interface MyDagTableDOMapper {
    /**
     * tableGuid 对应的表节点，没有时为 null
     */
    DagTableDO selectByTableGuid(String tableGuid);
}
