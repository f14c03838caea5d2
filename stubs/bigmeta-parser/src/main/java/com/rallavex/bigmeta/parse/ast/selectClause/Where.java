// Stand-in for the bigmeta library: the WHERE condition of a query block (or of an UPDATE/DELETE).
package com.rallavex.bigmeta.parse.ast.selectClause;

import com.rallavex.bigmeta.parse.ast.expression.Expression;

public class Where extends BaseSelectClause {

    public Where(Expression expression) {
        super(expression);
    }
}
