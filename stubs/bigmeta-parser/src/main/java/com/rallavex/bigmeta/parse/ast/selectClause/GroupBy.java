// Stand-in for the bigmeta library: one GROUP BY item.
package com.rallavex.bigmeta.parse.ast.selectClause;

import com.rallavex.bigmeta.parse.ast.expression.Expression;

public class GroupBy extends BaseSelectClause {

    public GroupBy(Expression expression) {
        super(expression);
    }
}
