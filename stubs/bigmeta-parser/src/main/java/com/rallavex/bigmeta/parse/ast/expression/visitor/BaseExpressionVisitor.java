// Stand-in for the bigmeta library: a visitor over the expression nodes. By default it walks into every
// sub-expression, so a subclass that only overrides visitLiteral sees every literal. It keeps no state of its own.
package com.rallavex.bigmeta.parse.ast.expression.visitor;

import com.rallavex.bigmeta.parse.ast.expression.CompoundExpression;
import com.rallavex.bigmeta.parse.ast.expression.Expression;
import com.rallavex.bigmeta.parse.ast.expression.LiteralExpression;

public class BaseExpressionVisitor<R, C> {

    public R visit(Expression expression, C context) {
        return expression == null ? null : expression.accept(this, context);
    }

    public R visitLiteral(LiteralExpression literalExpression, C context) {
        return null;
    }

    public R visitCompound(CompoundExpression expression, C context) {
        return visitChildren(expression, context);
    }

    /** Visits the children in order; returns the last non-null result. */
    protected R visitChildren(Expression expression, C context) {
        R result = null;
        for (Expression child : expression.getChildren()) {
            R r = visit(child, context);
            if (r != null) {
                result = r;
            }
        }
        return result;
    }
}
