/*
 * Declares how SQL is parsed into graph content and stored: one statement with an explicit
 * dialect, a list of SQL nodes, the same list in parallel under a caller-supplied Semaphore, or a
 * bulk pass with no arguments, plus removal of stored graph nodes for one instance id.
 */
package com.rallavex.ame.core.service.script.dag;

import com.rallavex.ame.core.service.model.message.SqlNode;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.bigmeta.parse.enums.SqlDialect;

import java.util.List;
import java.util.concurrent.Semaphore;

public interface ScriptDagViewService {

    /*
     * 解析dag并存储，并行执行
     */
    void saveContentParallel(Semaphore semaphore, String taskId, List<SqlNode> sqls, String filePath,
                             String datasourceName, String defaultDatabaseName, String databaseSchema, ScriptTypeEnum scriptType) throws Throwable;

    /*
     * 解析dag并存储
     */
    void saveContent(String sql, String filePath, String datasourceName, String currentDatabase, String databaseSchema,
                     ScriptTypeEnum scriptType, SqlDialect sqlDialect) throws Throwable;

    /*
     * 处理sql节点
     */
    void handleSqlNodes(List<SqlNode> sqls, String filePath, String datasourceName, String defaultDatabaseName,
                        String databaseSchema, ScriptTypeEnum scriptType) throws Throwable;

    /*
     * 解析dag并存储
     */
    void structureAndSaveView() throws InterruptedException;

    /**
     * Keyed by an instance id, unlike the other methods, which take file path, datasource and
     * database details.
     */
    void deleteAllDagNodesInDagContent(String instanceId);

}
