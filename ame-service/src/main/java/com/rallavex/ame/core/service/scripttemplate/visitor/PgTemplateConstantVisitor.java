/*
 * Parses SQL text with the PostgreSQL ANTLR grammar and records constant expressions, each with
 * its token span, into a TemplateVariableContext. doExtract wires lexer, token stream and parser,
 * installs AntlrErrorStrategy, and walks the tree from the root rule. The walk uses a fresh
 * visitor bound to a new context, which is returned once filled. visitRoot rejects a root carrying
 * a recognition error, and visitAexprconst captures constants. Other nodes use the default child
 * traversal.
 */
package com.rallavex.ame.core.service.scripttemplate.visitor;

import com.rallavex.ame.core.service.scripttemplate.context.TemplateVariableContext;
import com.rallavex.bigmeta.base.antlr.postgresql.gen.PostgreSQLLexer;
import com.rallavex.bigmeta.base.antlr.postgresql.gen.PostgreSQLParser;
import com.rallavex.bigmeta.base.antlr.postgresql.gen.PostgreSQLParserBaseVisitor;
import com.rallavex.bigmeta.parse.ast.NodePosition;
import com.rallavex.bigmeta.parse.exception.AntlrErrorStrategy;
import com.rallavex.bigmeta.parse.exception.ParseException;

import java.util.Objects;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CodePointCharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;

public class PgTemplateConstantVisitor extends PostgreSQLParserBaseVisitor<String> {
    /**
     * This context is filled in place during the walk; doExtract hands the same instance back to
     * the caller.
     */
    private final TemplateVariableContext context;

    public PgTemplateConstantVisitor(TemplateVariableContext context) {
        this.context = context;
    }

    public static TemplateVariableContext doExtract(String sql) {
        CodePointCharStream codePointCharStream = CharStreams.fromString(sql);
        PostgreSQLLexer lexer = new PostgreSQLLexer(codePointCharStream);
        CommonTokenStream tokenStream = new CommonTokenStream(lexer);
        PostgreSQLParser parser = new PostgreSQLParser(tokenStream);
        // The strategy is installed before root() runs so it applies to the whole parse.
        parser.setErrorHandler(new AntlrErrorStrategy());

        TemplateVariableContext context = new TemplateVariableContext();
        PgTemplateConstantVisitor pgTemplateConstantVisitor = new PgTemplateConstantVisitor(context);
        pgTemplateConstantVisitor.visitRoot(parser.root());
        return context;
    }

    @Override
    public String visitRoot(PostgreSQLParser.RootContext ctx) {
        // A recognition failure recorded on the root is rethrown as ParseException, so no
        // partially filled context is returned.
        if (Objects.nonNull(ctx.exception)) {
            throw new ParseException(ctx.exception, ctx.exception.getMessage());
        }
        return visitChildren(ctx);
    }

    @Override
    public String visitAexprconst(PostgreSQLParser.AexprconstContext ctx) {
        // getText joins the token texts without whitespace, so identical constants produce the
        // same key. How repeats are kept depends on TemplateVariableContext.put. Children are not
        // visited after a constant is captured.
        String value = ctx.getText();
        context.put(value, getPosition(ctx, false));
        return value;
    }

    /**
     * The position holds the start and stop tokens. Text is filled only on request, and the only
     * caller here passes false.
     */
    private NodePosition getPosition(ParserRuleContext ctx, boolean needFillText) {
        NodePosition.NodePositionBuilder builder = NodePosition.builder();
        builder.startToken(ctx.getStart()).endToken(ctx.getStop());
        if (needFillText) {
            builder.text(ctx.getText());
        }
        return builder.build();
    }

}
