/*
 * Re-sends a task's stored template SQL to PgScriptSink as a retry. retryTask checks, in order,
 * that a retry record exists for the task id and platform, that the full task record exists, that
 * the task is not deleted, and that template SQL rows exist; then it calls sink. sink turns each
 * SQL row into a SqlNode using the dialect derived from the task's datasource type. It wraps the
 * nodes in a ScriptContext marked NORMAL_RETRY and passes it to the sink under the retry ingestion
 * task name. Each failed check except the deleted case throws RuntimeException.
 */
package com.rallavex.ame.core.service.scripttemplate.impl;

import com.rallavex.ame.common.dao.dataobject.TaskRetryDO;
import com.rallavex.ame.common.dao.dataobject.TaskRetryDOExample;
import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateSqlDO;
import com.rallavex.ame.common.dao.mapper.TaskRetryDOMapper;
import com.rallavex.ame.core.service.model.message.MsgTypeEnum;
import com.rallavex.ame.core.service.model.message.SqlNode;
import com.rallavex.ame.core.service.model.script.ScriptContext;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.model.script.SqlGrammarTypeEnum;
import com.rallavex.ame.core.service.model.script.TaskScript;
import com.rallavex.ame.core.service.model.script.TaskScriptStatusEnum;
import com.rallavex.ame.core.service.script.sink.PgIngestionConfiguration;
import com.rallavex.ame.core.service.script.sink.PgScriptSink;
import com.rallavex.ame.core.service.scripttemplate.TaskRetryService;
import com.rallavex.ame.core.service.scripttemplate.TaskScriptAllService;
import com.rallavex.ame.core.service.scripttemplate.TaskScriptTemplateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class TaskRetryServiceImpl implements TaskRetryService {
    @Resource
    private TaskRetryDOMapper taskRetryDOMapper;

    @Resource
    private PgScriptSink pgScriptSink;

    @Resource
    private PgIngestionConfiguration pgIngestionConfiguration;

    @Resource
    private TaskScriptAllService taskScriptAllService;

    @Resource
    private TaskScriptTemplateService taskScriptTemplateService;


    /**
     * The retry record is used only as an existence gate; none of its fields reach the sink. Every
     * failure is an unchecked RuntimeException carrying the task id.
     */
    @Override
    public void retryTask(String taskId, String taskPlatform) {
        TaskRetryDO taskRetryDO = getTaskRetryDO(taskId, taskPlatform);
        if (Objects.isNull(taskRetryDO)) {
            throw new RuntimeException("retry task not exist, taskId:" + taskId);
        }

        TaskScriptAllDO taskScriptAllDO = taskScriptAllService.getByTaskId(taskId, taskPlatform);
        if (Objects.isNull(taskScriptAllDO)) {
            throw new RuntimeException("task not exist, taskId:" + taskId);
        }

        // The stored status string is compared case-insensitively, so "delete" also matches. A
        // deleted task returns normally with nothing sent, so a caller cannot tell a skip from a
        // completed retry.
        if (TaskScriptStatusEnum.DELETE.name().equalsIgnoreCase(taskScriptAllDO.getTaskStatus())) {
            return;
        }

        List<TaskScriptTemplateSqlDO> taskScriptTemplateSqlDOS =
                taskScriptTemplateService.getTemplateScriptSqls(taskId, taskPlatform);
        // A null or empty list fails here, so the sink never receives a context without SQL nodes.
        if (CollectionUtils.isEmpty(taskScriptTemplateSqlDOS)) {
            throw new RuntimeException("task template sql not exist, taskId:" + taskId);
        }

        sink(taskScriptAllDO, taskScriptTemplateSqlDOS);
    }

    private void sink(TaskScriptAllDO taskScriptAllDO, List<TaskScriptTemplateSqlDO> taskScriptTemplateSqlDOS) {
        List<SqlNode> sqlNodes = new ArrayList<>();

        // A datasource type that getByName does not recognise yields null. The check runs before
        // any nodes are built.
        SqlGrammarTypeEnum sqlGrammarTypeEnum =
                SqlGrammarTypeEnum.getByName(taskScriptAllDO.getDatasourceType());
        if (Objects.isNull(sqlGrammarTypeEnum)) {
            throw new RuntimeException("process retry task, "
                    + "SqlGrammarTypeEnum is null, taskId:" + taskScriptAllDO.getTaskId());
        }

        // Builds one node per template row, keeping the order of the list returned by the template
        // service. All nodes share the single dialect resolved above.
        for (TaskScriptTemplateSqlDO taskScriptTemplateSqlDO : taskScriptTemplateSqlDOS) {
            SqlNode sqlNode = new SqlNode();
            sqlNode.setSql(taskScriptTemplateSqlDO.getOutputSql());
            sqlNode.setSqlDialect(sqlGrammarTypeEnum.getSqlDialect().name());
            sqlNodes.add(sqlNode);
        }

        ScriptContext scriptContext = new ScriptContext();
        scriptContext.setCollectStartTime(taskScriptAllDO.getCollectStartTime());
        scriptContext.setDatasourceName(taskScriptAllDO.getDatasourceName());
        scriptContext.setContextDb(taskScriptAllDO.getDatabaseName());
        scriptContext.setDatabaseSchema(taskScriptAllDO.getSchemaName());
        scriptContext.setSqlNodes(sqlNodes);
        scriptContext.setMsgTypeEnum(MsgTypeEnum.NORMAL_RETRY);

        TaskScript taskScript = new TaskScript();
        taskScript.setTaskId(taskScriptAllDO.getTaskId());
        taskScript.setTaskName(taskScriptAllDO.getTaskName());
        taskScript.setPlatform(taskScriptAllDO.getTaskPlatform());
        // The status is always NEW whatever is stored; the stored status is consulted only for the
        // DELETE check.
        taskScript.setTaskStatus(TaskScriptStatusEnum.NEW);
        scriptContext.setTaskScript(taskScript);

        scriptContext.setScriptType(ScriptTypeEnum.TASK);
        // The channel is fixed at 0 for every retry.
        scriptContext.setChannel(0);

        // Uses the retry-specific ingestion task name from configuration, keeping retried scripts
        // apart from normal ingestion.
        scriptContext.setIngestionTaskName(pgIngestionConfiguration.getRetryIngestionTaskName());

        pgScriptSink.sink(scriptContext);
    }


    /**
     * Both task id and platform must match. No match gives null. Several matches give the first
     * row in mapper order, since no sort is set.
     */
    private TaskRetryDO getTaskRetryDO(String taskId, String taskPlatform) {
        TaskRetryDOExample example = new TaskRetryDOExample();
        TaskRetryDOExample.Criteria criteria = example.createCriteria();
        criteria.andTaskIdEqualTo(taskId);
        criteria.andTaskPlatformEqualTo(taskPlatform);
        List<TaskRetryDO> taskRetryDOS = taskRetryDOMapper.selectByExample(example);
        if (CollectionUtils.isEmpty(taskRetryDOS)) {
            return null;
        }
        return taskRetryDOS.get(0);
    }

}
