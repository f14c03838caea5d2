// Stand-in for the bigmeta library: parses one statement (with Druid) into a BaseParserContext: its kind, the clauses
// of its query blocks with their literals (positions from the own ANTLR lexer), and its table GUIDs.
package com.rallavex.bigmeta.parse;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.rallavex.bigmeta.common.spliter.SqlScanner;
import com.rallavex.bigmeta.parse.ast.common.MultiplePartName;
import com.rallavex.bigmeta.parse.build.context.BaseParserContext;
import com.rallavex.bigmeta.parse.build.context.BaseSchema;
import com.rallavex.bigmeta.parse.build.context.ExternalOutput;
import com.rallavex.bigmeta.parse.build.context.RootScope;
import com.rallavex.bigmeta.parse.druid.ExternalOutputBuilder;
import com.rallavex.bigmeta.parse.druid.LiteralLocator;
import com.rallavex.bigmeta.parse.druid.StatementParser;
import com.rallavex.bigmeta.parse.druid.TableCollector;
import com.rallavex.bigmeta.parse.enums.SqlDialect;
import com.rallavex.bigmeta.parse.enums.SqlType;
import com.rallavex.bigmeta.parse.exception.UnSupportSchemaException;
import com.rallavex.bigmeta.parse.exception.UnSupportScopeException;
import com.rallavex.bigmeta.parse.meta.IMetaFetcher;
import com.rallavex.bigmeta.parse.model.ParserOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.Token;

public final class AstUtils {

    private AstUtils() {
    }

    /** Installs the process-wide metadata source. The stand-in needs no metadata, so it keeps none. */
    public static void initBigParser(IMetaFetcher fetcher) {
    }

    /**
     * Parses one statement.
     * <ul>
     * <li>SELECT, INSERT, CREATE TABLE AS, CREATE VIEW AS, UPDATE, DELETE, MERGE and SET: a root scope;</li>
     * <li>CREATE TABLE without a query: a base schema;</li>
     * <li>other DDL: UnSupportSchemaException; anything else with no tables (BEGIN, USE, ANALYZE, ...):
     * UnSupportScopeException;</li>
     * <li>a syntax error: ParseException.</li>
     * </ul>
     */
    public static BaseParserContext parseSql(String sql, ParserOptions options) {
        ParserOptions opts = options == null ? new ParserOptions() : options;
        SqlDialect dialect = opts.getSqlDialect() == null ? SqlDialect.HIVE : opts.getSqlDialect();
        if (sql == null) {
            throw new UnSupportScopeException("no statement");
        }
        String blanked = SqlScanner.blankComments(sql, dialect);
        switch (StatementParser.classify(blanked)) {
            case SET:
                return new BaseParserContext(sql, new RootScope(SqlType.SET), null, new ExternalOutput());
            case OTHER_DDL:
                throw new UnSupportSchemaException("unsupported DDL statement: " + abbreviate(sql));
            case PARSE:
                break;
            default:
                throw new UnSupportScopeException("unsupported statement: " + abbreviate(sql));
        }
        StatementParser.Parsed parsed = StatementParser.parse(sql, dialect);
        if (parsed == null) {
            throw new UnSupportScopeException("no statement");
        }
        TableCollector.Tables tables = TableCollector.collect(parsed.statement, opts.isCaseSensitiveMode());
        if (tables.sqlType == null) {
            throw new UnSupportScopeException("unsupported statement (" + parsed.statement.getClass().getSimpleName()
                    + "): " + abbreviate(sql));
        }
        ExternalOutput out = new ExternalOutput();
        for (MultiplePartName input : tables.inputs) {
            out.getInputTableGuidSet().add(tableGuid(opts, input));
        }
        for (MultiplePartName output : tables.outputs) {
            out.setOutputTableGuidSet(tableGuid(opts, output));
        }
        Map<SQLExpr, Token> literalTokens = LiteralLocator.locate(sql, dialect, parsed.statement);
        ExternalOutputBuilder.fill(parsed.statement, literalTokens, out);
        if (tables.sqlType == SqlType.CREATE_TABLE) {
            return new BaseParserContext(sql, null, new BaseSchema(SqlType.CREATE_TABLE, out.getOutputTableGuidSet()),
                    out);
        }
        return new BaseParserContext(sql, new RootScope(tables.sqlType), null, out);
    }

    /** datasourceName.contextDb[.databaseSchema for one-part names].name, leaving out blank parts. */
    static String tableGuid(ParserOptions options, MultiplePartName name) {
        List<String> parts = new ArrayList<>();
        addIfNotBlank(parts, options.getDatasourceName());
        addIfNotBlank(parts, options.getContextDb());
        if (name.size() == 1) {
            addIfNotBlank(parts, options.getDatabaseSchema());
        }
        parts.add(name.toString());
        return String.join(".", parts);
    }

    private static void addIfNotBlank(List<String> parts, String part) {
        if (part != null && !part.trim().isEmpty()) {
            parts.add(part);
        }
    }

    private static String abbreviate(String sql) {
        String s = sql.trim();
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }
}
