/*
 * Consumes view-script rows that are still in INIT status, in ascending id batches. Each view
 * definition becomes a ScriptContext with a synthetic task identity and is passed to
 * TaskScriptProcessHandler with the DAG sink. Paging, pass and fail mirror the task consumer, with
 * rows leaving INIT through a selective status update. finish only marks the view_preprocess DAG
 * node SUCCESS for the instance.
 */
package com.rallavex.ame.core.service.ingestion;

import com.rallavex.ame.common.dao.dataobject.ViewScriptDO;
import com.rallavex.ame.common.dao.dataobject.ViewScriptDOExample;
import com.rallavex.ame.common.dao.mapper.TaskInstanceDagNodeDOMapper;
import com.rallavex.ame.common.dao.mapper.ViewScriptDOMapper;
import com.rallavex.ame.common.integration.bigmeta.BigMetaClient;
import com.rallavex.ame.common.util.utils.GuidUtils;
import com.rallavex.ame.common.util.utils.Md5Utils;
import com.rallavex.ame.core.service.model.ingestion.ProcessStatusEnum;
import com.rallavex.ame.core.service.model.script.ScriptContext;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.model.script.SinkTypeEnum;
import com.rallavex.ame.core.service.model.script.SqlGrammarTypeEnum;
import com.rallavex.ame.core.service.model.script.SqlScript;
import com.rallavex.ame.core.service.model.script.TaskScript;
import com.rallavex.ame.core.service.model.script.TaskScriptStatusEnum;
import com.rallavex.ame.core.service.script.handler.TaskScriptProcessHandler;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class ViewConsumeDbTask extends AbstractConsumeDbTask<ViewScriptDO>{

    @Resource
    private ViewScriptDOMapper viewScriptDOMapper;

    @Resource
    private TaskScriptProcessHandler taskScriptProcessHandler;

    @Resource
    private TaskInstanceDagNodeDOMapper taskInstanceDagNodeDOMapper;

    @Resource
    private BigMetaClient bigMetaClient;

    public ViewConsumeDbTask() {
        super(20, "ViewConsumeDbTask");
    }

    @Override
    List<ViewScriptDO> queryData(Long startId, Integer batchSize) {
        // Same filter as the task consumer: INIT rows with id above startId, ascending by id, at
        // most batchSize.
        ViewScriptDOExample example = new ViewScriptDOExample();
        ViewScriptDOExample.Criteria criteria = example.createCriteria();
        criteria.andIdGreaterThan(startId);
        criteria.andProcessStatusEqualTo(ProcessStatusEnum.INIT.getCode());
        example.setOrderByClause("id asc");
        example.setLimit((long) batchSize.intValue());
        return viewScriptDOMapper.selectByExample(example);
    }

    @Override
    void process(ViewScriptDO data) {

        String datasourceType = data.getDatasourceType();
        String datasourceName = data.getDatasourceName();
        String databaseName = data.getDatabaseName();
        String schemaName = data.getSchemaName();
        // A blank table name falls back to the row id, so the identity below is still built from
        // four parts.
        String tableName = StringUtils.isBlank(data.getTableName()) ? data.getId().toString() : data.getTableName();
        SqlGrammarTypeEnum sqlGrammarTypeEnum = SqlGrammarTypeEnum.getByName(datasourceType);
        // An unknown datasource type throws before any identity or script is built.
        if (Objects.isNull(sqlGrammarTypeEnum)) {
            throw new RuntimeException("datasourceType not match, " + datasourceType);
        }

        TaskScriptStatusEnum taskScriptStatusEnum = TaskScriptStatusEnum.getByName(data.getTableStatus());
        // The four names are joined into a guid that becomes the task name, and its MD5 becomes
        // the task id. Rows naming the same datasource, database, schema and table therefore share
        // one task id.
        String guid = GuidUtils.concat(new String[]{datasourceName, databaseName, schemaName, tableName});
        String taskId = Md5Utils.md5(guid);
        TaskScript taskScript = new TaskScript();
        taskScript.setTaskId(taskId);
        taskScript.setTaskName(guid);
        // Every view uses the platform "virtual", which also keys the global variable lookup
        // below.
        taskScript.setPlatform("virtual");
        taskScript.setTaskStatus(taskScriptStatusEnum);

        // The whole content is always one script in the dialect of the datasource grammar; there
        // is no per-script dialect parsing as in the task consumer.
        String content = getContent(data.getScriptStorageType(), data.getScriptContent());
        // 目前采用了平台配置语言的模式
        SqlScript sqlScript = SqlScript.builder()
                .sqlDialect(sqlGrammarTypeEnum.getSqlDialect())
                .script(content)
                .build();
        taskScript.setScriptContent(Collections.singletonList(sqlScript));
        taskScript.setContextDb(databaseName);

        // Unlike tasks, views get no script or command variables, only the platform globals.
        ScriptContext scriptContext = new ScriptContext();
        scriptContext.setTaskScript(taskScript);
        scriptContext.setScriptType(ScriptTypeEnum.VIEW);
        scriptContext.setDatasourceName(datasourceName);
        scriptContext.setContextDb(databaseName);
        scriptContext.setDatabaseSchema(schemaName);
        scriptContext.setScriptPath(data.getId().toString());
        scriptContext.setCollectStartTime(data.getCollectStartTime());

        // 获取平台的 global variables
        Map<String, String> global = globalVariableCache.getCache(taskScript.getPlatform());
        // The cached map is assigned even when it is null, unlike the task consumer which skips a
        // null map.
        scriptContext.setGlobalVariables(global);

        taskScriptProcessHandler.process(scriptContext, SinkTypeEnum.DAG);
    }

    @Override
    void pass(ViewScriptDO data) {
        // Only id and status are written by the selective update, so the row leaves INIT and other
        // columns are kept.
        ViewScriptDO viewScriptDO = new ViewScriptDO();
        viewScriptDO.setId(data.getId());
        viewScriptDO.setProcessStatus(ProcessStatusEnum.SUCCESS.getCode());
        viewScriptDOMapper.updateByPrimaryKeySelective(viewScriptDO);
    }

    @Override
    void fail(ViewScriptDO data) {
        // Marks the row FAILURE the same way, so it is not returned by queryData again.
        ViewScriptDO viewScriptDO = new ViewScriptDO();
        viewScriptDO.setId(data.getId());
        viewScriptDO.setProcessStatus(ProcessStatusEnum.FAILURE.getCode());
        viewScriptDOMapper.updateByPrimaryKeySelective(viewScriptDO);
    }

    @Override
    void finish(String instanceId) {
        // Only the DAG node is updated; no FINISH messages are written for views.
        bigMetaClient.updateTaskNodeStatusByNodeType("view_preprocess", instanceId, "SUCCESS");
    }

    @Override
    Long getEndId(List<ViewScriptDO> datas) {
        // Returns null for a null or empty batch, otherwise the last row's id, the largest in the
        // ascending batch.
        if (CollectionUtils.isEmpty(datas)) {
            return null;
        }
        return datas.get(datas.size() - 1).getId();
    }
}
