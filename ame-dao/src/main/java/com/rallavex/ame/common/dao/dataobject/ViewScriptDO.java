/*
 * One view script waiting to be processed, with the same fields as TableScriptDO.
 */
package com.rallavex.ame.common.dao.dataobject;

import lombok.Data;

/**
 * 待消费的视图脚本，表 view_script
 */
@Data
public class ViewScriptDO {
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
