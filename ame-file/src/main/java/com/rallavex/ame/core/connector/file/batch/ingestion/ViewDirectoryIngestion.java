/*
 * Handles the view-script case of directory ingestion: each scanned file becomes one ViewScriptDO
 * row holding the script text, and each finished scan is recorded as a VIEW data-prepare task. The
 * ingest and finish directories come from the connector.file.batch.view properties and are passed
 * to the base class after injection.
 */
package com.rallavex.ame.core.connector.file.batch.ingestion;

import com.rallavex.ame.common.dao.dataobject.ViewScriptDO;
import com.rallavex.ame.common.dao.mapper.ViewScriptDOMapper;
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
 * view视图脚本处理
 */
@Component
public class ViewDirectoryIngestion extends AbstractDirectoryIngestion {

    @Resource
    private ViewScriptDOMapper viewScriptDOMapper;
    /**
     * Filled from configuration and kept until init copies it into the base class.
     */
    @Value("${connector.file.batch.view.ingestDir}")
    private String ingestDir;
    @Value("${connector.file.batch.view.finishDir}")
    private String finishDir;


    @PostConstruct
    private void init() {
        setIngestDirectory(this.ingestDir);
        setFinishDirectory(this.finishDir);
    }


    @Override
    protected void processScript(ScriptBaseInfo scriptBaseInfo, String content) {
        ViewScriptDO viewScriptDO = new ViewScriptDO();
        viewScriptDO.setDatasourceType(scriptBaseInfo.getDatasourceType());
        viewScriptDO.setDatasourceName(scriptBaseInfo.getDatasourceName());
        viewScriptDO.setDatabaseName(scriptBaseInfo.getDatabaseName());
        viewScriptDO.setSchemaName(scriptBaseInfo.getSchemaName());
        // The task name from the file's metadata is used as both the view's table name and the
        // script name.
        viewScriptDO.setTableName(scriptBaseInfo.getTaskName());
        viewScriptDO.setScriptName(scriptBaseInfo.getTaskName());
        // The CONTENT storage type goes with the full script text being stored in scriptContent.
        viewScriptDO.setScriptStorageType(ScriptStorageTypeEnum.CONTENT.name());
        viewScriptDO.setScriptContent(content);
        // New rows start with table status NEW and process status INIT; collectStartTime holds
        // epoch milliseconds.
        viewScriptDO.setTableStatus(TaskScriptStatusEnum.NEW.name());
        viewScriptDO.setProcessStatus(ProcessStatusEnum.INIT.getCode());
        viewScriptDO.setCollectStartTime(System.currentTimeMillis());
        viewScriptDOMapper.insertSelective(viewScriptDO);

    }


    @Override
    protected ScriptTypeEnum getScriptTypeEnum() {
        // Also becomes the task type and task name of the record written by finishAction.
        return ScriptTypeEnum.VIEW;
    }
}
