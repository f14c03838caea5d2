// Stand-in for the bigmeta library: the common supertype of the expression nodes handed out in ExternalOutput.
package com.rallavex.bigmeta.parse.ast.expression;

import com.rallavex.bigmeta.parse.ast.expression.visitor.BaseExpressionVisitor;

import java.util.List;

public abstract class Expression {

    /** Direct sub-expressions, in source order (never the body of a subquery). */
    public abstract List<Expression> getChildren();

    public abstract <R, C> R accept(BaseExpressionVisitor<R, C> visitor, C context);
}
