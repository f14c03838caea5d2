/*
 * One SQL statement, the name of its dialect, and a case-sensitivity flag.
 */
package com.rallavex.ame.core.service.model.message;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 单条sql及其方言
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlNode {

    private String sql;

    /**
     * SqlDialect.name()
     */
    private String sqlDialect;

    private boolean caseSensitive;
}
