// Stand-in for the bigmeta library: a string or number literal, with its exact source text and character range.
package com.rallavex.bigmeta.parse.ast.expression;

import com.rallavex.bigmeta.parse.ast.NodePosition;
import com.rallavex.bigmeta.parse.ast.expression.visitor.BaseExpressionVisitor;

import java.util.Collections;
import java.util.List;

public class LiteralExpression extends Expression {

    private final String value;
    private final NodePosition position;

    public LiteralExpression(String value, NodePosition position) {
        this.value = value;
        this.position = position;
    }

    /** The literal as written: quotes, prefix and escapes included. */
    public String getValue() {
        return value;
    }

    public NodePosition getPosition() {
        return position;
    }

    @Override
    public List<Expression> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public <R, C> R accept(BaseExpressionVisitor<R, C> visitor, C context) {
        return visitor.visitLiteral(this, context);
    }

    @Override
    public String toString() {
        return value;
    }
}
