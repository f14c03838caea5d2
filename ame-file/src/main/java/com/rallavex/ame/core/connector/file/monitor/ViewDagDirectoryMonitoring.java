/*
 * Polls configured directories for view scripts and saves each file it finds as a new view-script
 * row for the DAG sink. Directories, poll interval and cache key come from
 * connector.file.viewDagDirectoryMonitor properties, none of which has a default. After injection,
 * start initialises the base class with SinkTypeEnum.DAG. Each row gets the file's full text, the
 * datasource, database and schema names from the base info, and NEW and INIT statuses.
 */
package com.rallavex.ame.core.connector.file.monitor;

import com.rallavex.ame.common.dao.dataobject.ViewScriptDO;
import com.rallavex.ame.common.dao.mapper.ViewScriptDOMapper;
import com.rallavex.ame.common.util.utils.FileOperator;
import com.rallavex.ame.core.service.model.ingestion.ProcessStatusEnum;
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
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
public class ViewDagDirectoryMonitoring extends DirectoryMonitoringV1 {

    /**
     * Semicolon-separated; getInputDirectories drops empty parts.
     */
    @Value("${connector.file.viewDagDirectoryMonitor.inputDirectories}")
    private String inputDirectoriesStr;

    @Value("${connector.file.viewDagDirectoryMonitor.pollInterval}")
    private Integer pollInterval;

    @Value("${connector.file.viewDagDirectoryMonitor.lastAccessTimeCacheKey}")
    private String lastAccessTimeCacheKey;

    @Resource
    private ViewScriptDOMapper viewScriptDOMapper;

    @PostConstruct
    private void start() throws Exception {
        super.init(SinkTypeEnum.DAG);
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
        return ScriptTypeEnum.VIEW;
    }

    @Override
    protected void processScript(ScriptBaseInfo scriptBaseInfo, File file) {
        // Reads the whole file as one string; the stored row carries this text, not a path.
        String content = FileOperator.readFileString(file);

        ViewScriptDO viewScriptDO = new ViewScriptDO();
        // Datasource type comes from the inherited sqlGrammarType rather than from scriptBaseInfo.
        viewScriptDO.setDatasourceType(sqlGrammarType);
        viewScriptDO.setDatasourceName(scriptBaseInfo.getDatasourceName());
        viewScriptDO.setDatabaseName(scriptBaseInfo.getDatabaseName());
        viewScriptDO.setSchemaName(scriptBaseInfo.getSchemaName());
        viewScriptDO.setScriptName(file.getName());
        viewScriptDO.setScriptContent(content);
        // The view row uses a table-status column, filled with the enum name, while process status
        // takes the enum's code.
        viewScriptDO.setTableStatus(TaskScriptStatusEnum.NEW.name());
        viewScriptDO.setProcessStatus(ProcessStatusEnum.INIT.getCode());

        // Each call inserts a new row; nothing here looks for an earlier row with the same script
        // name.
        viewScriptDOMapper.insertSelective(viewScriptDO);
    }
}
