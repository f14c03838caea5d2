// Stand-in for the bigmeta library: one ORDER BY item.
package com.rallavex.bigmeta.parse.ast.selectClause;

import com.rallavex.bigmeta.parse.ast.expression.Expression;

public class SortItem {

    private final Expression sortKey;
    private final boolean descending;

    public SortItem(Expression sortKey, boolean descending) {
        this.sortKey = sortKey;
        this.descending = descending;
    }

    public Expression getSortKey() {
        return sortKey;
    }

    public boolean isDescending() {
        return descending;
    }
}
