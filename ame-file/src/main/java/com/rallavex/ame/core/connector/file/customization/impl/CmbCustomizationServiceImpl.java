/*
 * Reuses the default ScriptBaseInfo and then overrides two fields: the database name becomes the
 * datasource name, and the schema name becomes the default task id.
 */
package com.rallavex.ame.core.connector.file.customization.impl;

import com.rallavex.ame.core.connector.file.monitor.ScriptBaseInfo;

import java.io.File;

import org.springframework.stereotype.Component;

@Component("cmbCustomizationService")
public class CmbCustomizationServiceImpl extends DefaultCustomizationServiceImpl {
    /**
     * 设置ScriptBaseInfo
     *
     * @param directory 目录
     *
     * @return ScriptBaseInfo
     */
    @Override
    public ScriptBaseInfo getScriptBaseInfo(String directory, File file) {
        ScriptBaseInfo scriptBaseInfo = super.getScriptBaseInfo(directory, file);
        //取出默认实现的获取到的值，进行重写
        String dirDatasourceName = scriptBaseInfo.getDatasourceName();
        // The default task id is datasource__schema__basename, so for datasource "ds1", schema
        // "sch" and file "a.sql" the schema name becomes "ds1__sch__a".
        String schemaName = scriptBaseInfo.getTaskId();
        scriptBaseInfo.setDatabaseName(dirDatasourceName);
        scriptBaseInfo.setSchemaName(schemaName);
        return scriptBaseInfo;
    }
}
