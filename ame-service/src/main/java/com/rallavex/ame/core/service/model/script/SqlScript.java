/*
 * Pairs script text with its SqlDialect. The builder, setters and both constructors come from
 * Lombok.
 */
package com.rallavex.ame.core.service.model.script;

import com.rallavex.bigmeta.parse.enums.SqlDialect;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL 脚本
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SqlScript {

    private String script;

    private SqlDialect sqlDialect;

}
