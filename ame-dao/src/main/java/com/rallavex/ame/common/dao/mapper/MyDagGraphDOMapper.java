package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.DagGraphDO;

/**
 * 表 dag_graph 的手写语句
 */
public interface MyDagGraphDOMapper {
    /**
     * 任意一条指向 dstGuid 的边，没有时为 null
     */
    DagGraphDO selectOneByDstGuid(String dstGuid);
}
