package com.rallavex.ame.core.service.script.dag;

import com.rallavex.ame.core.service.model.SqlDagNode;

import java.util.List;

@Deprecated
public interface SqlDagService {

    /**
     * 解析sql、构建dag、存储
     * @param sqls
     * @param taskId
     * @param filePath
     */
    void dagStructureAndSave(List<String> sqls, String taskId, String filePath);

    /**
     * dag查询接口
     *
     * @param taskId
     * @param filePath
     * @return
     */
    SqlDagNode queryTree(String taskId, String filePath);


    void truncateDag();
}
