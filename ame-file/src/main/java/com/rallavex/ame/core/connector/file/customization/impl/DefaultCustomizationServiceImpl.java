/*
 * Derives script metadata from where a file sits under the configured directory. If the first
 * directory level names a SQL grammar type, that type becomes the datasource type and the second
 * level, when present, becomes the datasource name; otherwise the first level is the datasource
 * and the type comes from configuration. The database and schema names come from directory levels
 * read in reverse order. The task id joins datasource, schema and file base name, and the task
 * name is the full file name.
 */
package com.rallavex.ame.core.connector.file.customization.impl;

import com.rallavex.ame.common.util.utils.AmeFileUtils;
import com.rallavex.ame.core.connector.file.customization.CustomizationService;
import com.rallavex.ame.core.connector.file.monitor.ScriptBaseInfo;
import com.rallavex.ame.core.service.model.script.SqlGrammarTypeEnum;

import java.io.File;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 默认客户化实现
 *
 */
@Component("defaultCustomizationService")
public class DefaultCustomizationServiceImpl implements CustomizationService {

    /**
     * 配置单个name的长度，第几个目录位置
     */
    @Value("${sql.variable.databases.position:1}")
    private Integer databaseNamePosition;

    /**
     * 默认SQL语法类型
     */
    @Value("${ingestion.sqlGrammarType:HIVE}")
    private String sqlGrammarType;


    /**
     * 设置ScriptBaseInfo
     *
     * @param directory 目录
     *
     * @return ScriptBaseInfo
     */
    @Override
    public ScriptBaseInfo getScriptBaseInfo(String directory, File file) {
        // 获取数据源名称
        String firstDirName = AmeFileUtils.getFileDirName(directory, file.getPath(), 1);
        SqlGrammarTypeEnum sqlGrammarTypeEnum = SqlGrammarTypeEnum.getByName(firstDirName);
        String dirDatasourceName = firstDirName;
        // When the first level is not a grammar name, the configured type (HIVE by default) is
        // used.
        String datasourceType = sqlGrammarType;
        if (Objects.nonNull(sqlGrammarTypeEnum)) {
            datasourceType = sqlGrammarTypeEnum.name();
            String secDirName = AmeFileUtils.getFileDirName(directory, file.getPath(), 2);
            // Without a second level, the grammar directory name itself stays the datasource name.
            if (StringUtils.isNotBlank(secDirName)) {
                dirDatasourceName = secDirName;
            }
        }
        //文件目录中的库名存在则取值，如果不存在则指定一个默认的库名
        String defaultDatabaseName = AmeFileUtils.getFileDirNameReverse(directory, file.getPath(), 2);
        String defaultSchemaName = AmeFileUtils.getFileDirNameReverse(directory, file.getPath(), 1);
        // For HIVE, the database name is the same as the schema name.
        if (datasourceType.equalsIgnoreCase(SqlGrammarTypeEnum.HIVE.name())) {
            defaultDatabaseName = defaultSchemaName;
        }
        // A blank database name falls back to the datasource name.
        if (StringUtils.isBlank(defaultDatabaseName)) {
            defaultDatabaseName = dirDatasourceName;
        }
        //设置工作流指定文件名
        String baseName = FilenameUtils.getBaseName(file.getName());
        // Example: datasource "ds1", schema "sch" and file "a.sql" give task id "ds1__sch__a" and
        // task name "a.sql".
        String taskId = dirDatasourceName + "__" + defaultSchemaName + "__" + baseName;
        String taskName = file.getName();
        return ScriptBaseInfo.builder().datasourceType(datasourceType).datasourceName(dirDatasourceName)
                .databaseName(defaultDatabaseName).schemaName(defaultSchemaName).taskId(taskId).taskName(taskName).build();
    }

    /**
     * 获取数据源名称（配置目录下的第一级目录名）
     *
     * @param prefixDir 配置中的目录
     *
     * @return 数据源名称
     */
    protected String getDirDatasourceName(String prefixDir, String filePath) {
        // This always takes the first level and does not skip a grammar-type directory the way
        // getScriptBaseInfo does.
        return AmeFileUtils.getFileDirName(prefixDir, filePath, 1);
    }
}
