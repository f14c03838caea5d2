/*
 * Handles the DDL case of directory ingestion: each scanned file becomes one TableScriptDO row
 * that holds the script text, and each finished scan is recorded as a DDL data-prepare task. The
 * ingest and finish directories come from the connector.file.batch.table properties and are handed
 * to the base class after injection.
 */
package com.rallavex.ame.core.connector.file.batch.ingestion;

import com.rallavex.ame.common.dao.dataobject.TableScriptDO;
import com.rallavex.ame.common.dao.mapper.TableScriptDOMapper;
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
 * 基于ddl数据
 */
@Component
public class TableDirectoryIngestion extends AbstractDirectoryIngestion {

    @Resource
    private TableScriptDOMapper tableScriptDOMapper;
    /**
     * Filled from configuration and held here until init copies it into the base class, which
     * reads it when start() runs.
     */
    @Value("${connector.file.batch.table.ingestDir}")
    private String ingestDir;
    @Value("${connector.file.batch.table.finishDir}")
    private String finishDir;

    @PostConstruct
    private void init() {
        setIngestDirectory(this.ingestDir);
        setFinishDirectory(this.finishDir);
    }

    @Override
    protected void processScript(ScriptBaseInfo scriptBaseInfo, String content) {
        TableScriptDO tableScriptDO = new TableScriptDO();
        tableScriptDO.setDatasourceType(scriptBaseInfo.getDatasourceType());
        tableScriptDO.setDatasourceName(scriptBaseInfo.getDatasourceName());
        tableScriptDO.setDatabaseName(scriptBaseInfo.getDatabaseName());
        tableScriptDO.setSchemaName(scriptBaseInfo.getSchemaName());
        // The name from the file's metadata serves as both the table name and the script name.
        tableScriptDO.setTableName(scriptBaseInfo.getTaskName());
        tableScriptDO.setScriptName(scriptBaseInfo.getTaskName());
        // The CONTENT storage type goes with the script text being stored in scriptContent on the
        // next line.
        tableScriptDO.setScriptStorageType(ScriptStorageTypeEnum.CONTENT.name());
        tableScriptDO.setScriptContent(content);
        // New rows start with table status NEW and process status INIT.
        tableScriptDO.setTableStatus(TaskScriptStatusEnum.NEW.name());
        tableScriptDO.setProcessStatus(ProcessStatusEnum.INIT.getCode());
        // Epoch milliseconds at the moment the row is built.
        tableScriptDO.setCollectStartTime(System.currentTimeMillis());
        tableScriptDOMapper.insertSelective(tableScriptDO);
    }

    @Override
    protected ScriptTypeEnum getScriptTypeEnum() {
        // Also becomes the task type and task name that finishAction writes.
        return ScriptTypeEnum.DDL;
    }
}
