// Stand-in for the bigmeta library: any expression other than a literal (column, operator, function call, CASE, ...),
// named by the kind of node it was parsed from, with its sub-expressions.
package com.rallavex.bigmeta.parse.ast.expression;

import com.rallavex.bigmeta.parse.ast.expression.visitor.BaseExpressionVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompoundExpression extends Expression {

    private final String kind;
    private final List<Expression> children = new ArrayList<>();

    public CompoundExpression(String kind) {
        this.kind = kind;
    }

    public String getKind() {
        return kind;
    }

    public void addChild(Expression child) {
        children.add(child);
    }

    @Override
    public List<Expression> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public <R, C> R accept(BaseExpressionVisitor<R, C> visitor, C context) {
        return visitor.visitCompound(this, context);
    }

    @Override
    public String toString() {
        return kind + children;
    }
}
