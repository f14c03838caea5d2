package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.DagScriptDO;

import java.util.List;

/**
 * 表 dag_script 的手写语句，参数为 PostgreSQL 数组文本，如 {"a","b"}
 */
public interface MyDagScriptDOMapper {
    /**
     * output_tables 与 tables 有交集的节点（上游）
     */
    List<DagScriptDO> listByOutputTables(String tables);

    /**
     * input_tables 与 tables 有交集的节点（下游）
     */
    List<DagScriptDO> listByInputTables(String tables);
}
