// Stand-in for the bigmeta library: options of AstUtils.parseSql (builder and setters, as the callers use both).
package com.rallavex.bigmeta.parse.model;

import com.rallavex.bigmeta.parse.enums.SqlDialect;
import com.rallavex.bigmeta.parse.enums.SqlParserType;

public class ParserOptions {

    private SqlParserType sqlParserType;
    private boolean caseSensitiveMode;
    /** First part of every table GUID. */
    private String datasourceName;
    /** Database of names without one. */
    private String contextDb;
    /** Schema of one-part names. */
    private String databaseSchema;
    private SqlDialect sqlDialect;

    public ParserOptions() {
    }

    public static ParserOptionsBuilder builder() {
        return new ParserOptionsBuilder();
    }

    public SqlParserType getSqlParserType() {
        return sqlParserType;
    }

    public void setSqlParserType(SqlParserType sqlParserType) {
        this.sqlParserType = sqlParserType;
    }

    public boolean isCaseSensitiveMode() {
        return caseSensitiveMode;
    }

    public void setCaseSensitiveMode(boolean caseSensitiveMode) {
        this.caseSensitiveMode = caseSensitiveMode;
    }

    public String getDatasourceName() {
        return datasourceName;
    }

    public void setDatasourceName(String datasourceName) {
        this.datasourceName = datasourceName;
    }

    public String getContextDb() {
        return contextDb;
    }

    public void setContextDb(String contextDb) {
        this.contextDb = contextDb;
    }

    public String getDatabaseSchema() {
        return databaseSchema;
    }

    public void setDatabaseSchema(String databaseSchema) {
        this.databaseSchema = databaseSchema;
    }

    public SqlDialect getSqlDialect() {
        return sqlDialect;
    }

    public void setSqlDialect(SqlDialect sqlDialect) {
        this.sqlDialect = sqlDialect;
    }

    public static class ParserOptionsBuilder {
        private final ParserOptions options = new ParserOptions();

        public ParserOptionsBuilder sqlParserType(SqlParserType sqlParserType) {
            options.sqlParserType = sqlParserType;
            return this;
        }

        public ParserOptionsBuilder caseSensitiveMode(boolean caseSensitiveMode) {
            options.caseSensitiveMode = caseSensitiveMode;
            return this;
        }

        public ParserOptionsBuilder datasourceName(String datasourceName) {
            options.datasourceName = datasourceName;
            return this;
        }

        public ParserOptionsBuilder contextDb(String contextDb) {
            options.contextDb = contextDb;
            return this;
        }

        public ParserOptionsBuilder databaseSchema(String databaseSchema) {
            options.databaseSchema = databaseSchema;
            return this;
        }

        public ParserOptionsBuilder sqlDialect(SqlDialect sqlDialect) {
            options.sqlDialect = sqlDialect;
            return this;
        }

        public ParserOptions build() {
            ParserOptions copy = new ParserOptions();
            copy.sqlParserType = options.sqlParserType;
            copy.caseSensitiveMode = options.caseSensitiveMode;
            copy.datasourceName = options.datasourceName;
            copy.contextDb = options.contextDb;
            copy.databaseSchema = options.databaseSchema;
            copy.sqlDialect = options.sqlDialect;
            return copy;
        }
    }
}
