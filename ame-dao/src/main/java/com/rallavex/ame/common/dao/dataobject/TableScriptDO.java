/*
 * One table creation script with its data source, database, schema and table, storage and content,
 * plus a process status and collect start time.
 */
package com.rallavex.ame.common.dao.dataobject;

import lombok.Data;

/**
 * 待消费的建表脚本，表 table_script
 */
@Data
public class TableScriptDO {
    private Long id;
    private String datasourceType;
    private String datasourceName;
    private String databaseName;
    private String schemaName;
    private String tableName;
    private String scriptName;
    private String scriptStorageType;
    private String scriptContent;
    private String tableStatus;
    private Integer processStatus;
    private Long collectStartTime;
}
