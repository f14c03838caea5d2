/*
 * Turns pending DDL table script rows into DDL task scripts and hands each one to the script
 * process handler for the PG sink, as a concrete job run by the inherited start loop. queryData
 * pages through INIT rows by id. process builds a ScriptContext for each row on a worker thread,
 * and pass or fail then writes the row's final status. At the end, finish writes one FINISH
 * message record for each ingestion channel and marks the instance's ddl_collection node as
 * SUCCESS through the BigMeta client.
 */
package com.rallavex.ame.core.service.ingestion;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.dao.dataobject.BigMetaIngestionMsgRecordDO;
import com.rallavex.ame.common.dao.dataobject.TableScriptDO;
import com.rallavex.ame.common.dao.dataobject.TableScriptDOExample;
import com.rallavex.ame.common.dao.mapper.BigMetaIngestionMsgRecordDOMapper;
import com.rallavex.ame.common.dao.mapper.TableScriptDOMapper;
import com.rallavex.ame.common.integration.bigmeta.BigMetaClient;
import com.rallavex.ame.common.util.utils.GuidUtils;
import com.rallavex.ame.common.util.utils.Md5Utils;
import com.rallavex.ame.core.service.model.ingestion.DagNodeEnum;
import com.rallavex.ame.core.service.model.ingestion.ProcessStatusEnum;
import com.rallavex.ame.core.service.model.message.AirflowLineageEvent;
import com.rallavex.ame.core.service.model.message.ContentInfo;
import com.rallavex.ame.core.service.model.message.MsgTypeEnum;
import com.rallavex.ame.core.service.model.script.ScriptContext;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.model.script.SinkTypeEnum;
import com.rallavex.ame.core.service.model.script.SqlGrammarTypeEnum;
import com.rallavex.ame.core.service.model.script.SqlScript;
import com.rallavex.ame.core.service.model.script.TaskScript;
import com.rallavex.ame.core.service.model.script.TaskScriptStatusEnum;
import com.rallavex.ame.core.service.script.handler.TaskScriptProcessHandler;
import com.rallavex.ame.core.service.script.sink.PgIngestionConfiguration;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class TableConsumeDbTask extends AbstractConsumeDbTask<TableScriptDO> {

    @Resource
    private TableScriptDOMapper tableScriptDOMapper;

    @Resource
    private TaskScriptProcessHandler taskScriptProcessHandler;

    @Resource
    private PgIngestionConfiguration pgIngestionConfiguration;

    @Resource
    private BigMetaIngestionMsgRecordDOMapper bigMetaIngestionMsgRecordDOMapper;

    @Resource
    private BigMetaClient bigMetaClient;

    /**
     * Twenty workers, so batches are twenty rows and at most twenty rows are in flight.
     */
    public TableConsumeDbTask() {
        super(20, "TableConsumeDbTask");
    }

    @Override
    List<TableScriptDO> queryData(Long startId, Integer batchSize) {
        // Reads only INIT rows with an id above startId, in ascending id order and limited to
        // batchSize. The last row therefore holds the largest id, and getEndId can page from it.
        TableScriptDOExample example = new TableScriptDOExample();
        TableScriptDOExample.Criteria criteria = example.createCriteria();
        criteria.andIdGreaterThan(startId);
        criteria.andProcessStatusEqualTo(ProcessStatusEnum.INIT.getCode());
        example.setOrderByClause("id asc");
        example.setLimit(batchSize.longValue());
        return tableScriptDOMapper.selectByExample(example);
    }

    @Override
    void process(TableScriptDO data) {
        String datasourceType = data.getDatasourceType();
        String datasourceName = data.getDatasourceName();
        String databaseName = data.getDatabaseName();
        String schemaName = data.getSchemaName();
        // A blank table name falls back to the row id, which then also feeds the task name and the
        // taskId.
        String tableName = StringUtils.isBlank(data.getTableName()) ? data.getId().toString() : data.getTableName();
        SqlGrammarTypeEnum sqlGrammarTypeEnum = SqlGrammarTypeEnum.getByName(datasourceType);
        // A datasourceType with no matching SqlGrammarTypeEnum throws here, which sends the row to
        // fail.
        if (Objects.isNull(sqlGrammarTypeEnum)) {
            throw new RuntimeException("datasourceType not match, " + datasourceType);
        }
        TaskScriptStatusEnum taskScriptStatusEnum = TaskScriptStatusEnum.getByName(data.getTableStatus());

        // 构造taskId
        String guid = GuidUtils.concat(datasourceName, databaseName, schemaName, tableName);
        // The taskId is the MD5 of the joined datasource, database, schema and table names, so
        // rows with the same four values get the same taskId.
        String taskId = Md5Utils.md5(guid);

        // task
        TaskScript taskScript = new TaskScript();
        taskScript.setTaskId(taskId);
        taskScript.setTaskName(tableName);
        taskScript.setPlatform("virtual");
        taskScript.setTaskStatus(taskScriptStatusEnum);
        // The script text may be inline, a local path or a remote file; getContent resolves it,
        // and a failed read or download fails the row.
        String content = this.getContent(data.getScriptStorageType(), data.getScriptContent());
        SqlScript sqlScript = SqlScript.builder().sqlDialect(sqlGrammarTypeEnum.getSqlDialect()).script(content).build();
        taskScript.setScriptContent(Collections.singletonList(sqlScript));
        taskScript.setContextDb(databaseName);

        // context
        ScriptContext scriptContext = new ScriptContext();
        scriptContext.setTaskScript(taskScript);
        scriptContext.setScriptType(ScriptTypeEnum.DDL);
        scriptContext.setDatasourceName(datasourceName);
        scriptContext.setContextDb(databaseName);
        scriptContext.setDatabaseSchema(schemaName);
        scriptContext.setScriptPath(data.getId().toString());
        scriptContext.setCollectStartTime(data.getCollectStartTime());
        Map<String, String> global = globalVariableCache.getCache("virtual");
        scriptContext.setGlobalVariables(global);
        taskScriptProcessHandler.process(scriptContext, SinkTypeEnum.PG);
    }

    @Override
    void pass(TableScriptDO data) {
        // A fresh object holding only the id and the new status, so the selective update writes
        // just the process status and leaves the other columns as they are.
        TableScriptDO tableScriptDO = new TableScriptDO();
        tableScriptDO.setId(data.getId());
        tableScriptDO.setProcessStatus(ProcessStatusEnum.SUCCESS.getCode());
        tableScriptDOMapper.updateByPrimaryKeySelective(tableScriptDO);
    }

    @Override
    void fail(TableScriptDO data) {
        // Same as pass but with FAILURE; queryData reads only INIT rows, so the row is not picked
        // up again.
        TableScriptDO tableScriptDO = new TableScriptDO();
        tableScriptDO.setId(data.getId());
        tableScriptDO.setProcessStatus(ProcessStatusEnum.FAILURE.getCode());
        tableScriptDOMapper.updateByPrimaryKeySelective(tableScriptDO);
    }

    @Override
    void finish(String instanceId) {
        // Runs after the inherited wait whether or not some rows failed. The event's
        // collectStartTime is the moment of finishing, not the collect time of any row.
        String nodeType = DagNodeEnum.DDL.toString();
        String traceId = UUID.randomUUID().toString();
        int channelCnt = pgIngestionConfiguration.getChannelCnt();
        ContentInfo contentInfo = ContentInfo.builder()
            .collectStartTime(System.currentTimeMillis())
            .instanceId(instanceId)
            .nodeType(nodeType)
            .build();
        AirflowLineageEvent airflowLineageEvent = AirflowLineageEvent.builder()
            .traceId(traceId)
            .msgType(MsgTypeEnum.FINISH.name())
            .content(contentInfo)
            .build();
        String msg = JSON.toJSONString(airflowLineageEvent);
        // The event is serialized once and then stored once per channel, from 0 to channelCnt - 1,
        // with every row sharing traceId as its uuid. With channelCnt 3 this inserts rows on
        // channels 0, 1 and 2. With 0 it inserts none but still updates the node status.
        for (int i = 0; i < channelCnt; i++) {
            BigMetaIngestionMsgRecordDO ingestionMsgRecordDO = new BigMetaIngestionMsgRecordDO();
            ingestionMsgRecordDO.setUuid(traceId);
            ingestionMsgRecordDO.setMsgType(MsgTypeEnum.FINISH.name());
            ingestionMsgRecordDO.setMsg(msg);
            // Status 1 is the value that ConsumerInfoContributor counts as a pending message
            // record.
            ingestionMsgRecordDO.setStatus((short)1);
            ingestionMsgRecordDO.setTenantId(12345L);
            ingestionMsgRecordDO.setIsDeleted(false);
            Date date = new Date();
            ingestionMsgRecordDO.setGmtCreate(date);
            ingestionMsgRecordDO.setGmtUpdate(date);
            String taskName = pgIngestionConfiguration.getIngestionTaskName();
            ingestionMsgRecordDO.setTaskName(taskName);
            ingestionMsgRecordDO.setRetryCnt(1);
            ingestionMsgRecordDO.setChannel(i);
            bigMetaIngestionMsgRecordDOMapper.insert(ingestionMsgRecordDO);
        }
        // Runs after all inserts. An exception from an insert skips this update and, through
        // start's catch, is only logged.
        bigMetaClient.updateTaskNodeStatusByNodeType("ddl_collection", instanceId, "SUCCESS");
    }

    @Override
    Long getEndId(List<TableScriptDO> datas) {
        // start never passes an empty list, but null is returned for one. Otherwise the last
        // element has the highest id because of the ascending order in queryData.
        if (CollectionUtils.isEmpty(datas)) {
            return null;
        }
        return datas.get(datas.size() - 1).getId();
    }
}
