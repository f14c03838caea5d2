/*
 * Handles the task-script case of directory ingestion: each scanned file becomes one TaskScriptDO
 * row carrying the task id, the task name and the full script text, and each finished scan is
 * recorded as a TASK data-prepare task. The directories come from the connector.file.batch.task
 * properties and reach the base class through init after injection.
 */
package com.rallavex.ame.core.connector.file.batch.ingestion;

import com.rallavex.ame.common.dao.dataobject.TaskScriptDO;
import com.rallavex.ame.common.dao.mapper.TaskScriptDOMapper;
import com.rallavex.ame.core.connector.file.monitor.ScriptBaseInfo;
import com.rallavex.ame.core.service.model.ingestion.ProcessStatusEnum;
import com.rallavex.ame.core.service.model.ingestion.ScriptStorageTypeEnum;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.model.script.TaskScriptStatusEnum;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 处理任务脚本文件
 */
@Component
public class TaskDirectoryIngestion extends AbstractDirectoryIngestion {
    @Resource
    private TaskScriptDOMapper taskScriptDOMapper;
    /**
     * Filled from configuration; copied into the base class by init before any scan can use it.
     */
    @Value("${connector.file.batch.task.ingestDir}")
    private String ingestDir;
    @Value("${connector.file.batch.task.finishDir}")
    private String finishDir;

    @PostConstruct
    private void init() {
        setIngestDirectory(this.ingestDir);
        setFinishDirectory(this.finishDir);
    }


    @Override
    protected void processScript(ScriptBaseInfo scriptBaseInfo, String content) {
        TaskScriptDO taskScriptDO = new TaskScriptDO();
        taskScriptDO.setDatasourceType(scriptBaseInfo.getDatasourceType());
        taskScriptDO.setDatasourceName(scriptBaseInfo.getDatasourceName());
        taskScriptDO.setDatabaseName(scriptBaseInfo.getDatabaseName());
        taskScriptDO.setSchemaName(scriptBaseInfo.getSchemaName());
        // The task id and task name come from the metadata the default customization service
        // derives from the file and the ingest root.
        taskScriptDO.setTaskId(scriptBaseInfo.getTaskId());
        // Every row from this path gets the fixed platform "default".
        taskScriptDO.setTaskPlatform("default");
        taskScriptDO.setTaskName(scriptBaseInfo.getTaskName());
        taskScriptDO.setTaskStatus(TaskScriptStatusEnum.NEW.name());
        // The task name doubles as the script name.
        taskScriptDO.setScriptName(scriptBaseInfo.getTaskName());
        taskScriptDO.setScriptStorageType(ScriptStorageTypeEnum.CONTENT.name());
        taskScriptDO.setScriptContent(content);
        // An empty JSON object, so no script variables are recorded for files read from disk.
        taskScriptDO.setScriptVariables("{}");
        // Rows start as NEW with process status INIT, and collectStartTime holds epoch
        // milliseconds.
        taskScriptDO.setProcessStatus(ProcessStatusEnum.INIT.getCode());
        taskScriptDO.setCollectStartTime(System.currentTimeMillis());
        taskScriptDOMapper.insertSelective(taskScriptDO);
    }


    @Override
    protected ScriptTypeEnum getScriptTypeEnum() {
        // Also becomes the task type and task name of the record written by finishAction.
        return ScriptTypeEnum.TASK;
    }
}
