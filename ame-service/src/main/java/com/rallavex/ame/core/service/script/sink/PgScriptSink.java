/*
 * Stores a lineage event as a message record row instead of sending it anywhere. The sink builds
 * the content from the context, marks deleted task scripts as TASK_DELETE, and wraps the content
 * in an event carrying the context's message type and script path. It sets updateSchema from the
 * script type and the configured schema switch. It then picks a channel and an ingestion task
 * name, preferring the values on the context over PgIngestionConfiguration, and inserts one record
 * whose uuid equals the event trace id.
 */
package com.rallavex.ame.core.service.script.sink;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.dao.dataobject.BigMetaIngestionMsgRecordDO;
import com.rallavex.ame.common.dao.mapper.BigMetaIngestionMsgRecordDOMapper;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.core.service.cache.IngestionTaskNameLocalCache;
import com.rallavex.ame.core.service.model.message.AirflowLineageEvent;
import com.rallavex.ame.core.service.model.message.ContentInfo;
import com.rallavex.ame.core.service.model.message.ContentTypeEnum;
import com.rallavex.ame.core.service.model.message.MsgTypeEnum;
import com.rallavex.ame.core.service.model.message.TaskInfo;
import com.rallavex.ame.core.service.model.script.ScriptContext;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.model.script.TaskScript;
import com.rallavex.ame.core.service.model.script.TaskScriptStatusEnum;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * PostgreSQL入湖sink
 * */
@Component("pgScriptSink")
public class PgScriptSink implements ScriptSink {

    /**
     * Shares its log category name with MessageScriptSink.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("AME-SERVICE-MESSAGE-PUBLISH-DETAIL");
    
    @Resource
    private BigMetaIngestionMsgRecordDOMapper bigMetaIngestionMsgRecordDOMapper;

    @Resource
    private PgIngestionConfiguration pgIngestionConfiguration;

    @Resource
    private IngestionTaskNameLocalCache ingestionTaskNameLocalCache;

    @Override
    public void sink(ScriptContext scriptContext) {
        LoggerUtil.info(LOGGER, "PgScriptSink sink start, scriptContext:{}", JSON.toJSONString(scriptContext));
        // Status is null when the context has no task script, which leaves the content type at
        // TASK below.
        TaskScriptStatusEnum taskScriptStatusEnum = Objects.nonNull(scriptContext.getTaskScript())
                ? scriptContext.getTaskScript().getTaskStatus() : null;
        // build contentInfo
        ContentInfo contentInfo = ContentInfo.builder()
                .updateSchema(false)
                .collectStartTime(scriptContext.getCollectStartTime())
                .datasourceName(scriptContext.getDatasourceName())
                .contextDb(scriptContext.getContextDb())
                .databaseSchema(scriptContext.getDatabaseSchema())
                .sqlNodes(scriptContext.getSqlNodes())
                .variables(scriptContext.getVariables())
                .contentType(ContentTypeEnum.TASK.name())
                .build();
        // Only a DELETE status changes the content type. Unlike the other sinks, collectStartTime
        // above comes from the context, not the clock.
        if (TaskScriptStatusEnum.DELETE.equals(taskScriptStatusEnum)) {
            contentInfo.setContentType(ContentTypeEnum.TASK_DELETE.name());
        }
        // traceId
        String traceId = UUID.randomUUID().toString();
        // The message type is read once and used both in the event JSON and in the stored record,
        // so the two always agree.
        MsgTypeEnum msgTypeEnum = scriptContext.getMsgTypeEnum();
        // build Airflow msg
        AirflowLineageEvent airflowLineageEvent = AirflowLineageEvent.builder()
                .traceId(traceId)
                .msgType(msgTypeEnum.name())
                .content(contentInfo)
                .scriptPath(scriptContext.getScriptPath())
                .build();
        // add task info
        if (Objects.nonNull(scriptContext.getTaskScript())) {
            // The platform is taken from the task script, not a fixed value as in the other sinks.
            TaskScript taskScript = scriptContext.getTaskScript();
            TaskInfo taskInfo = TaskInfo.builder()
                    .taskName(taskScript.getTaskName())
                    .taskId(taskScript.getTaskId())
                    .platform(taskScript.getPlatform())
                    .build();
            contentInfo.setTask(taskInfo);
        }
        // add updateSchema
        if (!ScriptTypeEnum.TASK.equals(scriptContext.getScriptType())) {
            // Any non-TASK type, null included, always gets updateSchema true. A TASK script gets
            // it only when the schema switch reads open in any case: e.g. OPEN gives true, while
            // the default close leaves it false.
            contentInfo.setUpdateSchema(true);
        } else if ("open".equalsIgnoreCase(pgIngestionConfiguration.getSchemaSwitch())) {
            contentInfo.setUpdateSchema(true);
        }
        // Serialized after all content changes, because the event shares this ContentInfo object.
        String msg = JSON.toJSONString(airflowLineageEvent);
        Integer channel = scriptContext.getChannel();
        // A channel set on the context wins. Otherwise the next round-robin channel is taken,
        // which advances the shared counter for each message that has no channel.
        if (Objects.isNull(channel)) {
            channel = pgIngestionConfiguration.getChannelId();
        }
        LoggerUtil.info(LOGGER, "PgScriptSink sink, channel:{}, msg:{}", channel, msg);
        // A blank ingestion task name on the context falls back to the global task name from the
        // local cache.
        String taskName = scriptContext.getIngestionTaskName();
        // 未指定入湖任务时使用全局任务
        if (StringUtils.isBlank(scriptContext.getIngestionTaskName())) {
            taskName = pgIngestionConfiguration.getIngestionTaskName();
        }
        // msg入库
        BigMetaIngestionMsgRecordDO ingestionMsgRecordDO = buildIngestionMsgRecordToInsert(traceId, msg, channel, taskName, msgTypeEnum);
        // One row per call; its uuid is the trace id logged on success, linking the row to its log
        // lines.
        bigMetaIngestionMsgRecordDOMapper.insert(ingestionMsgRecordDO);
        LoggerUtil.info(LOGGER, "PgScriptSink sink success, traceId:{}", traceId);
    }

    /**
     * Status, tenant, deletion flag, retry count and retry status get the same starting values
     * every time; only trace id, message, channel, task name and message type vary per call.
     */
    private static BigMetaIngestionMsgRecordDO buildIngestionMsgRecordToInsert(String traceId, String msg, Integer channel, String taskName, MsgTypeEnum msgTypeEnum) {
        BigMetaIngestionMsgRecordDO ingestionMsgRecordDO = new BigMetaIngestionMsgRecordDO();
        ingestionMsgRecordDO.setUuid(traceId);
        ingestionMsgRecordDO.setMsgType(msgTypeEnum.name());
        ingestionMsgRecordDO.setMsg(msg);
        ingestionMsgRecordDO.setStatus((short) 1);
        ingestionMsgRecordDO.setTenantId(12345L);
        ingestionMsgRecordDO.setIsDeleted(false);
        // One Date instance fills both timestamps, so creation and update times start equal.
        Date date = new Date();
        ingestionMsgRecordDO.setGmtCreate(date);
        ingestionMsgRecordDO.setGmtUpdate(date);
        ingestionMsgRecordDO.setTaskName(taskName);
        ingestionMsgRecordDO.setRetryCnt(1);
        ingestionMsgRecordDO.setChannel(channel);
        ingestionMsgRecordDO.setRetryStatus(0);
        return ingestionMsgRecordDO;
    }
}
