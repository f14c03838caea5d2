// Stand-in for the bigmeta library: the top query scope of a parsed statement (query-like statements and SET).
package com.rallavex.bigmeta.parse.build.context;

import com.rallavex.bigmeta.parse.enums.SqlType;

public class RootScope {

    private final SqlType sqlType;

    public RootScope(SqlType sqlType) {
        this.sqlType = sqlType;
    }

    public SqlType getSqlType() {
        return sqlType;
    }
}
