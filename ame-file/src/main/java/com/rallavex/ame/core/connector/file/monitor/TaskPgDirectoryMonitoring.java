/*
 * Polls configured directories for task scripts and saves each file it finds as a new task-script
 * row for the PG sink. Directories, poll interval and cache key come from
 * connector.file.taskPgDirectoryMonitor properties, none of which has a default. Once they are
 * injected, start initialises the base class with SinkTypeEnum.PG. Unlike the table and view
 * monitors, each row also records the task id and name from the script's base info.
 */
package com.rallavex.ame.core.connector.file.monitor;

import com.rallavex.ame.common.dao.dataobject.TaskScriptDO;
import com.rallavex.ame.common.dao.mapper.TaskScriptDOMapper;
import com.rallavex.ame.common.util.utils.FileOperator;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.model.script.SinkTypeEnum;
import com.rallavex.ame.core.service.model.script.TaskScriptStatusEnum;

import java.io.File;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 101)
public class TaskPgDirectoryMonitoring extends DirectoryMonitoringV1 {

    /**
     * Semicolon-separated; getInputDirectories drops empty parts.
     */
    @Value("${connector.file.taskPgDirectoryMonitor.inputDirectories}")
    private String inputDirectoriesStr;

    @Value("${connector.file.taskPgDirectoryMonitor.pollInterval}")
    private Integer pollInterval;

    @Value("${connector.file.taskPgDirectoryMonitor.lastAccessTimeCacheKey}")
    private String lastAccessTimeCacheKey;

    @Resource
    private TaskScriptDOMapper taskScriptDOMapper;

    @PostConstruct
    private void start() throws Exception {
        super.init(SinkTypeEnum.PG);
    }

    @Override
    protected String[] getInputDirectories() {
        return StringUtils.split(inputDirectoriesStr, ";");
    }

    @Override
    protected Integer getPollInterval() {
        return pollInterval;
    }

    @Override
    protected String getLastAccessTimeCacheKey() {
        return lastAccessTimeCacheKey;
    }

    @Override
    protected ScriptTypeEnum getScriptTypeEnum() {
        return ScriptTypeEnum.TASK;
    }

    @Override
    protected void processScript(ScriptBaseInfo scriptBaseInfo, File file) {
        // Reads the full file into memory; the row stores this text rather than the file's path.
        String content = FileOperator.readFileString(file);

        TaskScriptDO taskScriptDO = new TaskScriptDO();
        // The inherited sqlGrammarType, not scriptBaseInfo's datasourceType, sets the datasource
        // type.
        taskScriptDO.setDatasourceType(sqlGrammarType);
        taskScriptDO.setDatasourceName(scriptBaseInfo.getDatasourceName());
        taskScriptDO.setDatabaseName(scriptBaseInfo.getDatabaseName());
        taskScriptDO.setSchemaName(scriptBaseInfo.getSchemaName());
        taskScriptDO.setScriptName(file.getName());
        taskScriptDO.setScriptContent(content);
        // Task id and name are copied as given, so they stay null when the base info was built
        // without them.
        taskScriptDO.setTaskId(scriptBaseInfo.getTaskId());
        taskScriptDO.setTaskName(scriptBaseInfo.getTaskName());
        // Only the task status is set; unlike the table and view rows, this row gets no process
        // status here.
        taskScriptDO.setTaskStatus(TaskScriptStatusEnum.NEW.name());

        // Each call inserts a new row; nothing here looks for an earlier row with the same script
        // name.
        taskScriptDOMapper.insertSelective(taskScriptDO);
    }
}
