// Stand-in for the bigmeta library: the table defined by a schema statement (CREATE TABLE without a query).
package com.rallavex.bigmeta.parse.build.context;

import com.rallavex.bigmeta.parse.enums.SqlType;

public class BaseSchema {

    private final SqlType sqlType;
    private final String tableGuid;

    public BaseSchema(SqlType sqlType, String tableGuid) {
        this.sqlType = sqlType;
        this.tableGuid = tableGuid;
    }

    public SqlType getSqlType() {
        return sqlType;
    }

    public String getTableGuid() {
        return tableGuid;
    }
}
