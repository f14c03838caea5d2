/*
 * Collects the constants found in a SQL statement with their positions. They are kept in a Guava
 * TreeBasedTable, whose rows stay sorted by integer index.
 */
package com.rallavex.ame.core.service.scripttemplate.context;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;
import com.rallavex.bigmeta.parse.ast.NodePosition;

/**
 * 变量索引 -> 常量值 -> 出现位置，每个常量按出现顺序占一个新的索引
 */
public class TemplateVariableContext {

    private final Table<Integer, String, NodePosition> variableIndexMap = TreeBasedTable.create();

    public void put(String value, NodePosition position) {
        // The new row index is the number of rows so far, so each call opens a new row even for a
        // repeated value. For example, put("a"), put("b"), put("a") fill rows 0, 1 and 2.
        variableIndexMap.put(variableIndexMap.rowKeySet().size(), value, position);
    }

    public Table<Integer, String, NodePosition> getVariableIndexMap() {
        return variableIndexMap;
    }
}
