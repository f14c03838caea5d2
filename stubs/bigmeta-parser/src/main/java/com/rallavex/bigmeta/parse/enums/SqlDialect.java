// Stand-in for the bigmeta library: the SQL dialects the program knows, and the Druid parsers each one is handed to.
package com.rallavex.bigmeta.parse.enums;

import com.alibaba.druid.DbType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum SqlDialect {
    HIVE(DbType.hive, DbType.spark),
    GAUSS(DbType.gaussdb, DbType.postgresql),
    PRESTO(DbType.presto, DbType.trino, DbType.hive),
    SPARKSQL(DbType.spark, DbType.hive),
    POSTGRESQL(DbType.postgresql, DbType.gaussdb);

    private final List<DbType> dbTypes;

    SqlDialect(DbType... dbTypes) {
        this.dbTypes = Collections.unmodifiableList(Arrays.asList(dbTypes));
    }

    /** The Druid parsers to try, first choice first. */
    public List<DbType> getDbTypes() {
        return dbTypes;
    }

    /** True for the dialects whose strings take backslash escapes. */
    public boolean isBackslashEscapes() {
        return this == HIVE || this == SPARKSQL;
    }

    /** True for PostgreSQL and Gauss. */
    public boolean isPostgresLike() {
        return this == GAUSS || this == POSTGRESQL;
    }

    /** The constant with this name, ignoring case ("SPARK" is SPARKSQL); null for null, blank or unknown. */
    public static SqlDialect find(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        String key = name.trim();
        for (SqlDialect dialect : values()) {
            if (dialect.name().equalsIgnoreCase(key)) {
                return dialect;
            }
        }
        if ("SPARK".equalsIgnoreCase(key)) {
            return SPARKSQL;
        }
        return null;
    }
}
