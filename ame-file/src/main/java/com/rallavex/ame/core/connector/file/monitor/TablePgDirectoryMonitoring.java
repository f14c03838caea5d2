/*
 * Polls configured directories for DDL scripts and saves each file it finds as a new table-script
 * row for the PG sink. The directories, poll interval and cache key come from
 * connector.file.tablePgDirectoryMonitor properties, none of which has a default. Once Spring has
 * injected them, start initialises the base class with SinkTypeEnum.PG. processScript reads the
 * file's full text and inserts one TableScriptDO marked NEW and INIT.
 */
package com.rallavex.ame.core.connector.file.monitor;

import com.rallavex.ame.common.dao.dataobject.TableScriptDO;
import com.rallavex.ame.common.dao.mapper.TableScriptDOMapper;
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
@Order(Ordered.HIGHEST_PRECEDENCE + 99)
public class TablePgDirectoryMonitoring extends DirectoryMonitoringV1 {

    /**
     * getInputDirectories splits this on semicolons and drops any empty parts between separators.
     */
    @Value("${connector.file.tablePgDirectoryMonitor.inputDirectories}")
    private String inputDirectoriesStr;

    @Value("${connector.file.tablePgDirectoryMonitor.pollInterval}")
    private Integer pollInterval;

    @Value("${connector.file.tablePgDirectoryMonitor.lastAccessTimeCacheKey}")
    private String lastAccessTimeCacheKey;

    @Resource
    private TableScriptDOMapper tableScriptDOMapper;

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
        return ScriptTypeEnum.DDL;
    }

    @Override
    protected void processScript(ScriptBaseInfo scriptBaseInfo, File file) {
        // Loads the whole file into one string, so the row holds the script text itself rather
        // than a path.
        String content = FileOperator.readFileString(file);

        TableScriptDO tableScriptDO = new TableScriptDO();
        // Datasource type comes from the inherited sqlGrammarType, not from scriptBaseInfo, whose
        // datasourceType is not read here.
        tableScriptDO.setDatasourceType(sqlGrammarType);
        tableScriptDO.setDatasourceName(scriptBaseInfo.getDatasourceName());
        tableScriptDO.setDatabaseName(scriptBaseInfo.getDatabaseName());
        tableScriptDO.setSchemaName(scriptBaseInfo.getSchemaName());
        // Only the bare file name is kept, so files with the same name in different directories
        // get equal script names.
        tableScriptDO.setScriptName(file.getName());
        tableScriptDO.setScriptContent(content);
        // Table status stores the enum name, while process status stores the enum's code.
        tableScriptDO.setTableStatus(TaskScriptStatusEnum.NEW.name());
        tableScriptDO.setProcessStatus(ProcessStatusEnum.INIT.getCode());

        // Each call inserts a new row; nothing here looks for an earlier row with the same script
        // name.
        tableScriptDOMapper.insertSelective(tableScriptDO);
    }
}
