/*
 * Collects literal values from an already-built expression tree into the TemplateVariableContext
 * passed along each visit. Each value is keyed by its text with the expression's own position, and
 * other expression kinds fall back to BaseExpressionVisitor's behaviour.
 */
package com.rallavex.ame.core.service.scripttemplate.visitor;

import com.rallavex.ame.core.service.scripttemplate.context.TemplateVariableContext;
import com.rallavex.bigmeta.parse.ast.expression.LiteralExpression;
import com.rallavex.bigmeta.parse.ast.expression.visitor.BaseExpressionVisitor;

public class TemplateExpressionVisitor extends BaseExpressionVisitor<String, TemplateVariableContext> {

    @Override
    public String visitLiteral(LiteralExpression literalExpression, TemplateVariableContext context) {
        String value = literalExpression.getValue();
        context.put(value, literalExpression.getPosition());

        return value;
    }

}
