// Stand-in for the bigmeta library: the HAVING condition of a query block.
package com.rallavex.bigmeta.parse.ast.selectClause;

import com.rallavex.bigmeta.parse.ast.expression.Expression;

public class Having extends BaseSelectClause {

    public Having(Expression expression) {
        super(expression);
    }
}
