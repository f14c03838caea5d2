/*
 * Holds the datasource, database, schema and task identifiers that go with one script file; Lombok
 * adds accessors, equals, hashCode, toString and a builder.
 */
package com.rallavex.ame.core.connector.file.monitor;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ScriptBaseInfo {

    private String datasourceType;

    private String datasourceName;

    private String databaseName;

    private String schemaName;

    private String taskId;

    private String taskName;

    /**
     * Package-private, so code outside this package has to use the builder, which passes the
     * values to this constructor in field order.
     */
    ScriptBaseInfo(String datasourceType, String datasourceName, String databaseName, String schemaName, String taskId,
            String taskName) {
        this.datasourceType = datasourceType;
        this.datasourceName = datasourceName;
        this.databaseName = databaseName;
        this.schemaName = schemaName;
        this.taskId = taskId;
        this.taskName = taskName;
    }
}
