// Stand-in for the bigmeta library: the ON condition of a join (or of a MERGE).
package com.rallavex.bigmeta.parse.ast.selectClause;

import com.rallavex.bigmeta.parse.ast.expression.Expression;

public class JoinOn extends BaseSelectClause {

    public JoinOn(Expression expression) {
        super(expression);
    }
}
