// Stand-in for the bigmeta library: a select item made of one expression and an optional alias.
package com.rallavex.bigmeta.parse.ast.select;

import com.rallavex.bigmeta.parse.ast.expression.Expression;

public class SingleColumn extends BaseSelectItem {

    private final Expression expression;
    private final String alias;

    public SingleColumn(Expression expression, String alias) {
        this.expression = expression;
        this.alias = alias;
    }

    public Expression getExpression() {
        return expression;
    }

    /** The alias as written, or null. */
    public String getAlias() {
        return alias;
    }
}
