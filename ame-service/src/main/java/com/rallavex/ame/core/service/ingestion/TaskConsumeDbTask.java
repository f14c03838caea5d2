/*
 * Polls task-script rows that are still in INIT status, in ascending id batches. Each row becomes
 * a ScriptContext that goes to TaskScriptProcessHandler with the PG sink, and a copy of the row is
 * then upserted as a TaskScriptAllDO. queryData and getEndId work as a paging pair: a batch holds
 * ids above startId, and getEndId reports the last id of that batch. pass and fail move a row out
 * of INIT by setting SUCCESS or FAILURE. finish writes one FINISH message per ingestion channel
 * and then marks the task_consume DAG node SUCCESS for the instance.
 */
package com.rallavex.ame.core.service.ingestion;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.rallavex.ame.common.dao.dataobject.BigMetaIngestionMsgRecordDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptDOExample;
import com.rallavex.ame.common.dao.mapper.BigMetaIngestionMsgRecordDOMapper;
import com.rallavex.ame.common.dao.mapper.MyTaskScriptAllDOMapper;
import com.rallavex.ame.common.dao.mapper.TaskScriptAllDOMapper;
import com.rallavex.ame.common.dao.mapper.TaskScriptDOMapper;
import com.rallavex.ame.common.integration.bigmeta.BigMetaClient;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.core.service.model.ingestion.DagNodeEnum;
import com.rallavex.ame.core.service.model.ingestion.ProcessStatusEnum;
import com.rallavex.ame.core.service.model.ingestion.ScriptStorageTypeEnum;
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
import com.rallavex.ame.core.service.scripttemplate.TaskScriptAllService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 脚本处理任务
 *
 **/
@Component
public class TaskConsumeDbTask extends AbstractConsumeDbTask<TaskScriptDO> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskConsumeDbTask.class);

    @Resource
    private TaskScriptDOMapper taskScriptDOMapper;

    @Resource
    private TaskScriptProcessHandler taskScriptProcessHandler;

    @Resource
    private PgIngestionConfiguration pgIngestionConfiguration;

    @Resource
    private BigMetaClient bigMetaClient;

    @Resource
    private BigMetaIngestionMsgRecordDOMapper bigMetaIngestionMsgRecordDOMapper;

    @Resource
    private TaskScriptAllDOMapper taskScriptAllDOMapper;

    @Resource
    private MyTaskScriptAllDOMapper myTaskScriptAllDOMapper;

    @Resource
    private TaskScriptAllService taskScriptAllService;

    public TaskConsumeDbTask() {
        super(20, "TaskConsumeDbTask");
    }

    @Override
    List<TaskScriptDO> queryData(Long startId, Integer batchSize) {
        // Selects at most batchSize rows whose id is above startId and whose status is still INIT,
        // sorted by id ascending. Because pass and fail rewrite the status, rows already handled
        // no longer match this filter.
        TaskScriptDOExample example = new TaskScriptDOExample();
        TaskScriptDOExample.Criteria criteria = example.createCriteria();
        criteria.andIdGreaterThan(startId);
        criteria.andProcessStatusEqualTo(ProcessStatusEnum.INIT.getCode());
        example.setOrderByClause("id asc");
        example.setLimit((long) batchSize.intValue());
        return taskScriptDOMapper.selectByExample(example);
    }

    @Override
    public void process(TaskScriptDO data) {
        // processScript runs first, so an exception from it, such as an unknown datasourceType,
        // means saveAllTaskScript is never reached. When processScript returns early on a blank
        // script, the upsert below still happens.
        processScript(data);
        String content = getContent(data.getScriptStorageType(), data.getScriptContent());
        saveAllTaskScript(data, content);
    }

    public void processScript(TaskScriptDO data) {
        // Null rows and blank scripts are skipped without error, so nothing is sent to the handler
        // for them.
        if (Objects.isNull(data) || StringUtils.isBlank(data.getScriptContent())) {
            return;
        }
        Long id = data.getId();
        String datasourceType = data.getDatasourceType();
        String datasourceName = data.getDatasourceName();
        String databaseName = data.getDatabaseName();
        String schemaName = data.getSchemaName();
        TaskScriptStatusEnum taskScriptStatusEnum = TaskScriptStatusEnum.getByName(data.getTaskStatus());
        TaskScript taskScript = new TaskScript();
        taskScript.setTaskId(data.getTaskId());
        taskScript.setTaskName(data.getTaskName());
        // A blank platform falls back to "default", which is also the key used below to look up
        // global variables.
        taskScript.setPlatform(StringUtils.isBlank(data.getTaskPlatform()) ? "default" : data.getTaskPlatform());
        taskScript.setTaskStatus(taskScriptStatusEnum);
        taskScript.setContextDb(databaseName);
        // The datasource type selects the SQL grammar; an unmatched type throws and aborts this
        // row before any content is parsed.
        SqlGrammarTypeEnum sqlGrammarTypeEnum = SqlGrammarTypeEnum.getByName(datasourceType);
        if (Objects.isNull(sqlGrammarTypeEnum)) {
            throw new RuntimeException("datasourceType not match, " + datasourceType);
        }
        String content = getContent(data.getScriptStorageType(), data.getScriptContent());

        // For MIX the content must be a JSON array of SqlScript objects, each carrying its own
        // dialect. Every other grammar wraps the whole text as one script in that grammar's
        // dialect.
        if (SqlGrammarTypeEnum.MIX == sqlGrammarTypeEnum) {
            //基于脚本内容解析出语言
            taskScript.setScriptContent(JSON.parseObject(content, new TypeReference<ArrayList<SqlScript>>() {
            }));
        } else {
            // 目前采用了平台配置语言的模式
            SqlScript sqlScript = SqlScript.builder()
                    .sqlDialect(sqlGrammarTypeEnum.getSqlDialect())
                    .script(content)
                    .build();
            taskScript.setScriptContent(Collections.singletonList(sqlScript));
        }

        ScriptContext scriptContext = new ScriptContext();
        scriptContext.setTaskScript(taskScript);
        scriptContext.setScriptType(ScriptTypeEnum.TASK);
        scriptContext.setDatasourceName(datasourceName);
        scriptContext.setContextDb(databaseName);
        scriptContext.setDatabaseSchema(schemaName);
        // The row id is used as the script path.
        scriptContext.setScriptPath(data.getId().toString());
        scriptContext.setCollectStartTime(data.getCollectStartTime());

        // 解析脚本中的配置项
        String variableStr = data.getScriptVariables();
        // Variables come from the row's JSON map, and entries parsed from job_exec_cmd are merged
        // on top, so a key present in both takes the command's value. If parsing fails, the error
        // is logged and the context gets the empty map, so a bad variable string does not fail the
        // row.
        Map<String, String> variables = new HashMap<>();
        if (StringUtils.isNotBlank(variableStr)) {
            try {
                variables = JSON.parseObject(variableStr, new TypeReference<Map<String, String>>() {
                });
                // 处理cmd命令中变量的问题
                String cmd = variables.get("job_exec_cmd");
                if (StringUtils.isNotBlank(cmd)) {
                    variables.putAll(getCmdVariables(cmd));
                }
            } catch (Exception e) {
                LoggerUtil.error(LOGGER, e, "variables transform error! id:{}, variableStr:{}", id, variableStr);
            }
        }
        scriptContext.putAllVariables(variables);

        // 获取平台的 global variables
        Map<String, String> global = globalVariableCache.getCache(taskScript.getPlatform());
        // Global variables are looked up per platform and are set only when the cache returns a
        // map; otherwise they are left unset.
        if (Objects.nonNull(global)) {
            scriptContext.setGlobalVariables(global);
        }
        // Task scripts go to the PG sink, while view scripts go to the DAG sink.
        taskScriptProcessHandler.process(scriptContext, SinkTypeEnum.PG);
    }

    /**
     * Splits the command on single spaces and keeps each token of the form key=value, with both
     * sides trimmed. Example: "run.sh  env=prod x=y=z k=" yields only env→prod. The doubled space
     * gives an empty token that is skipped, run.sh has no '=', x=y=z splits into three parts, and
     * k= gives one part because String.split drops trailing empty strings. A later duplicate key
     * overwrites an earlier one.
     */
    public Map<String, String> getCmdVariables(String cmd) {
        Map<String, String> variables = new HashMap<>(16);
        if (StringUtils.isBlank(cmd)) {
            return variables;
        }

        String[] cmdSplits = cmd.split(" ");
        for (String cmdSplit : cmdSplits) {
            if (StringUtils.isBlank(cmdSplit)) {
                continue;
            }
            String[] params = cmdSplit.split("=");
            if (params.length == 2) {
                variables.put(params[0].trim(), params[1].trim());
            }
        }
        return variables;
    }

    /**
     * Copies the row's descriptive fields into a TaskScriptAllDO together with the content
     * getContent already produced. The copy is therefore stored with storage type CONTENT and
     * marked SUCCESS whenever this method is reached.
     */
    private void saveAllTaskScript(TaskScriptDO data, String content) {
        TaskScriptAllDO taskScriptAllDO = new TaskScriptAllDO();
        taskScriptAllDO.setDatasourceType(data.getDatasourceType());
        taskScriptAllDO.setDatasourceName(data.getDatasourceName());
        taskScriptAllDO.setDatabaseName(data.getDatabaseName());
        taskScriptAllDO.setSchemaName(data.getSchemaName());
        taskScriptAllDO.setTaskId(data.getTaskId());
        taskScriptAllDO.setTaskPlatform(data.getTaskPlatform());
        taskScriptAllDO.setTaskName(data.getTaskName());
        taskScriptAllDO.setTaskStatus(data.getTaskStatus());
        taskScriptAllDO.setScriptName(data.getScriptName());
        taskScriptAllDO.setScriptStorageType(ScriptStorageTypeEnum.CONTENT.name());
        taskScriptAllDO.setScriptContent(content);
        taskScriptAllDO.setScriptVariables(data.getScriptVariables());
        taskScriptAllDO.setProcessStatus(ProcessStatusEnum.SUCCESS.getCode());
        // 无采集时间时使用处理时间
        taskScriptAllDO.setCollectStartTime(
                Objects.isNull(data.getCollectStartTime()) || data.getCollectStartTime() == 0
                        ? System.currentTimeMillis() : data.getCollectStartTime());
        // The version equals the collect time, so a null or zero collect time gives the current
        // millis to both fields, and later collections carry larger versions.
        taskScriptAllDO.setVersion(taskScriptAllDO.getCollectStartTime());
        taskScriptAllDO.setGmtUpdate(new Date());
        taskScriptAllDO.setGmtCreate(new Date());
        myTaskScriptAllDOMapper.upsert(taskScriptAllDO);
    }

    @Override
    void pass(TaskScriptDO data) {
        // Only id and status are set, and a selective update writes only non-null fields, so the
        // rest of the row stays as stored. Leaving INIT keeps the row out of later queryData
        // batches.
        TaskScriptDO taskScriptDO = new TaskScriptDO();
        taskScriptDO.setId(data.getId());
        taskScriptDO.setProcessStatus(ProcessStatusEnum.SUCCESS.getCode());
        taskScriptDOMapper.updateByPrimaryKeySelective(taskScriptDO);
    }

    @Override
    void fail(TaskScriptDO data) {
        // Same selective update as pass but with FAILURE; the row also leaves INIT and is not
        // picked up again by queryData.
        TaskScriptDO taskScriptDO = new TaskScriptDO();
        taskScriptDO.setId(data.getId());
        taskScriptDO.setProcessStatus(ProcessStatusEnum.FAILURE.getCode());
        taskScriptDOMapper.updateByPrimaryKeySelective(taskScriptDO);
    }

    @Override
    void finish(String instanceId) {
        String nodeType = DagNodeEnum.TASK.toString();
        // One traceId is shared by the event and by every message row written below.
        String traceId = UUID.randomUUID().toString();
        int channelCnt = pgIngestionConfiguration.getChannelCnt();

        // The finish event's collect time is the moment finish runs, not a row's collect time.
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

        // 每个通道写入一条结束消息
        for (int i = 0; i < channelCnt; i++) {
            BigMetaIngestionMsgRecordDO ingestionMsgRecordDO = new BigMetaIngestionMsgRecordDO();
            ingestionMsgRecordDO.setUuid(traceId);
            ingestionMsgRecordDO.setMsgType(MsgTypeEnum.FINISH.name());
            ingestionMsgRecordDO.setMsg(msg);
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
        // 更新dag状态
        bigMetaClient.updateTaskNodeStatusByNodeType("task_consume", instanceId, "SUCCESS");
    }

    @Override
    Long getEndId(List<TaskScriptDO> datas) {
        // Returns null for a null or empty batch. Otherwise it returns the last element's id,
        // which is the batch's largest id given queryData's ascending order.
        if (CollectionUtils.isEmpty(datas)) {
            return null;
        }
        return datas.get(datas.size() - 1).getId();
    }

}
