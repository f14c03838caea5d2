// Stand-in for the bigmeta library: snoopSqls tells per statement its kind, tables, SET variables and SELECT ... AS
// values (parsing handed to Druid); parse works out the table lineage of a program message and reports it to the
// BigMeta platform stand-in.
package com.rallavex.bigmeta;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLLiteralExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.rallavex.bigmeta.common.spliter.SplitSqlUtil;
import com.rallavex.bigmeta.common.spliter.SqlScanner;
import com.rallavex.bigmeta.lineage.LineageReporter;
import com.rallavex.bigmeta.parse.ast.common.MultiplePartName;
import com.rallavex.bigmeta.parse.build.context.SnoopContext;
import com.rallavex.bigmeta.parse.druid.LiteralLocator;
import com.rallavex.bigmeta.parse.druid.StatementParser;
import com.rallavex.bigmeta.parse.druid.TableCollector;
import com.rallavex.bigmeta.parse.enums.SqlDialect;
import com.rallavex.bigmeta.parse.enums.SqlType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.Token;

public final class MessageParser {

    private MessageParser() {
    }

    /**
     * One SnoopContext per statement, in order (an element holding several statements gives several). Statements with
     * no tables to report (ALTER, COMMENT, GRANT, DROP, TRUNCATE, BEGIN, USE, ...) and blank ones give none.
     * A null dialect means HIVE.
     *
     * @throws com.rallavex.bigmeta.parse.exception.ParseException on a syntax error
     */
    public static List<SnoopContext> snoopSqls(List<String> sqls, SqlDialect dialect, boolean caseSensitive) {
        List<SnoopContext> contexts = new ArrayList<>();
        if (sqls == null) {
            return contexts;
        }
        SqlDialect d = dialect == null ? SqlDialect.HIVE : dialect;
        for (String element : sqls) {
            for (String sql : SplitSqlUtil.splitStatement(element, d)) {
                SnoopContext context = snoop(sql, d, caseSensitive);
                if (context != null) {
                    contexts.add(context);
                }
            }
        }
        return contexts;
    }

    private static SnoopContext snoop(String sql, SqlDialect dialect, boolean caseSensitive) {
        String blanked = SqlScanner.blankComments(sql, dialect);
        switch (StatementParser.classify(blanked)) {
            case SET:
                return new SnoopContext(sql, SqlType.SET, new ArrayList<>(), new ArrayList<>(),
                        StatementParser.setVariables(blanked), null);
            case ANALYZE:
                return new SnoopContext(sql, SqlType.ANALYZE, new ArrayList<>(), new ArrayList<>(), null, null);
            case PARSE:
                break;
            default:
                return null;
        }
        StatementParser.Parsed parsed = StatementParser.parse(sql, dialect);
        if (parsed == null) {
            return null;
        }
        TableCollector.Tables tables = TableCollector.collect(parsed.statement, caseSensitive);
        if (tables.sqlType == null) {
            return null;
        }
        Map<MultiplePartName, String> selectAs = tables.sqlType == SqlType.SELECT ? selectAs(sql, dialect, parsed)
                : null;
        return new SnoopContext(sql, tables.sqlType, tables.inputs, tables.outputs, null, selectAs);
    }

    /** Alias → expression text of the aliased items of the first query block; literals exactly as written. */
    private static Map<MultiplePartName, String> selectAs(String sql, SqlDialect dialect,
                                                          StatementParser.Parsed parsed) {
        Map<MultiplePartName, String> selectAs = new LinkedHashMap<>();
        SQLSelectStatement select = (SQLSelectStatement) parsed.statement;
        SQLSelectQueryBlock block = select.getSelect() == null ? null : select.getSelect().getFirstQueryBlock();
        if (block == null) {
            return selectAs;
        }
        Map<SQLExpr, Token> literalTokens = null;
        for (SQLSelectItem item : block.getSelectList()) {
            if (item.getAlias() == null || item.getExpr() == null) {
                continue;
            }
            SQLExpr expr = item.getExpr();
            String value = null;
            if (expr instanceof SQLLiteralExpr) {
                if (literalTokens == null) {
                    literalTokens = LiteralLocator.locate(sql, dialect, parsed.statement);
                }
                Token token = literalTokens.get(expr);
                value = token == null ? null : token.getText();
            }
            if (value == null) {
                value = SQLUtils.toSQLString(expr, parsed.dbType);
            }
            selectAs.put(MultiplePartName.of(item.getAlias()), value);
        }
        return selectAs;
    }

    /**
     * Reads a lineage message (the JSON ParserScriptSink builds), works out the table lineage of each of its
     * statements and reports it to the BigMeta platform at the meta_fetcher_ip system property:
     * POST {meta_fetcher_ip}/api/lineage/report. A bad statement is logged and skipped; nothing is thrown.
     *
     * @param datasourceName first part of the table GUIDs (else the message's content.datasourceName)
     * @param dialect        SqlDialect name for nodes that name none
     */
    public static void parse(String msg, String datasourceName, String dialect) {
        LineageReporter.report(msg, datasourceName, dialect);
    }
}
