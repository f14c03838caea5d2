package com.rallavex.ame.core.service.script.dag;

import com.rallavex.ame.core.service.model.SqlDagNode;

import java.util.List;

/**
 * Deprecated interface that builds a DAG from plain SQL strings and queries it as a tree by table
 * guid and direction.
 */
@Deprecated
public interface SqlDagService {

    /**
     * 解析sql、构建dag、存储
     * @param sqls
     * @param filePath
     * @param databaseName
     */
    void dagStructureAndSave(List<String> sqls, String filePath, String databaseName);

    /**
     * dag查询接口
     *
     * @param tableGuid
     * @param direction
     * @return
     */
    SqlDagNode queryTree(String tableGuid, String direction);


    void truncateDag();
}
