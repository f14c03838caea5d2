/*
 * Builds the same kind of lineage event as the message sink, but hands its JSON straight to
 * MessageParser.parse in this process instead of publishing it. The datasource name and SQL
 * dialect given to the parser come from PgIngestionConfiguration, so configuration fixes them, not
 * the incoming context. Unlike the message sink, task info is attached only for the TASK script
 * type, and a VIEW is treated as plain SQL.
 */
package com.rallavex.ame.core.service.script.sink;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.core.service.model.message.AirflowLineageEvent;
import com.rallavex.ame.core.service.model.message.ContentInfo;
import com.rallavex.ame.core.service.model.message.ContentTypeEnum;
import com.rallavex.ame.core.service.model.message.MsgTypeEnum;
import com.rallavex.ame.core.service.model.message.TaskInfo;
import com.rallavex.ame.core.service.model.script.ScriptContext;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.model.script.TaskScript;
import com.rallavex.bigmeta.MessageParser;

import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("parserScriptSink")
public class ParserScriptSink implements ScriptSink {

    private static final Logger LOGGER = LoggerFactory.getLogger("AME-SERVICE-MESSAGE-PUBLISH-SUCCESS");

    @Resource
    private PgIngestionConfiguration pgIngestionConfiguration;

    @Override
    public void sink(ScriptContext scriptContext) {
        // The whole context is logged before any work, so a failing parse can be matched to its
        // input.
        LoggerUtil.info(LOGGER, "ParserScriptSink sink start, scriptContext:{}", JSON.toJSONString(scriptContext));
        ContentInfo contentInfo = ContentInfo.builder()
                .updateSchema(false)
                .collectStartTime(System.currentTimeMillis())
                .datasourceName(scriptContext.getDatasourceName())
                .contextDb(scriptContext.getContextDb())
                .databaseSchema(scriptContext.getDatabaseSchema())
                .sqlNodes(scriptContext.getSqlNodes())
                .variables(scriptContext.getVariables()).build();

        String traceId = UUID.randomUUID().toString();
        AirflowLineageEvent airflowLineageEvent = AirflowLineageEvent.builder()
                .traceId(traceId)
                .msgType(MsgTypeEnum.NORMAL.name())
                .content(contentInfo).build();
        airflowLineageEvent.setContent(contentInfo);

        // Only TASK carries a task block and the TASK content type, with updateSchema left false;
        // all other types, null included, become SQL content with updateSchema true.
        if (ScriptTypeEnum.TASK.equals(scriptContext.getScriptType())) {
            TaskScript taskScript = scriptContext.getTaskScript();
            TaskInfo taskInfo = TaskInfo.builder()
                    .taskName(taskScript.getTaskName())
                    .taskId(taskScript.getTaskId())
                    .platform("default")
                    .build();

            contentInfo.setTask(taskInfo);
            contentInfo.setContentType(ContentTypeEnum.TASK.name());
        } else {
            contentInfo.setUpdateSchema(true);
            contentInfo.setContentType(ContentTypeEnum.SQL.name());
        }

        // The JSON is built after the branch so the changes to the shared ContentInfo are
        // included. The dialect passed to the parser is the name of the SqlDialect constant behind
        // the configured grammar type.
        String msg = JSON.toJSONString(airflowLineageEvent);
        LoggerUtil.info(LOGGER, "ParserScriptSink sink, msg:{}", msg);
        // 入库
        MessageParser.parse(msg, pgIngestionConfiguration.getDatasourceName(), pgIngestionConfiguration.getSqlGrammarTypeEnum().getSqlDialect().name());
    }
}
