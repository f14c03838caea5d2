// Stand-in for the bigmeta library: options of AstUtils.parseSql (builder and setters, as the callers use both).
package com.rallavex.bigmeta.parse.model;

import com.rallavex.bigmeta.parse.enums.SqlDialect;
import com.rallavex.bigmeta.parse.enums.SqlParserType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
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
}
