/*
 * Builds and stores a dependency graph of scripts from their parsed SQL statements, looks a
 * script's node up by task id, and can wipe the whole graph.
 */
package com.rallavex.ame.core.service.script.dag;

import com.rallavex.ame.common.dao.dataobject.DagScriptDO;
import com.rallavex.ame.core.service.model.message.SqlNode;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;

import java.util.List;
import java.util.concurrent.Semaphore;

public interface ScriptDagService {

    DagScriptDO getDagTaskByTaskId(String taskId);

    void structureAndSave(String taskId, List<SqlNode> sqls, String filePath, String datasourceName,
        String defaultDatabaseName, String databaseSchema, ScriptTypeEnum scriptType) throws Throwable;

    /**
     * The caller must already hold a permit on the Semaphore; ScriptDagServiceImpl releases it
     * when the work ends, even on failure.
     */
    void structureAndSaveParallel(Semaphore semaphore, String taskId, List<SqlNode> sqls, String filePath,
        String datasourceName, String defaultDatabaseName, String databaseSchema, ScriptTypeEnum scriptType)
        throws Throwable;

    void truncateDag();

}
