// Stand-in for the bigmeta library: a clause of a query made of one expression.
package com.rallavex.bigmeta.parse.ast.selectClause;

import com.rallavex.bigmeta.parse.ast.expression.Expression;

public abstract class BaseSelectClause {

    private final Expression expression;

    protected BaseSelectClause(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }
}
