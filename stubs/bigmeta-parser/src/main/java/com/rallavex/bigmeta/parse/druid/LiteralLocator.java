// Stand-in for the bigmeta library: Druid gives no source offsets, so this lexes the same text with the own ANTLR
// lexer and pairs each literal Druid found (in visit order) with a literal token whose value agrees.
package com.rallavex.bigmeta.parse.druid;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLBooleanExpr;
import com.alibaba.druid.sql.ast.expr.SQLDateTypeExpr;
import com.alibaba.druid.sql.ast.expr.SQLLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumericLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLTextLiteralExpr;
import com.rallavex.bigmeta.base.antlr.postgresql.gen.PostgreSQLLexer;
import com.rallavex.bigmeta.parse.enums.SqlDialect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.Token;

public final class LiteralLocator {

    private LiteralLocator() {
    }

    /** The literal token of each literal in the statement that could be paired. */
    public static Map<SQLExpr, Token> locate(String sql, SqlDialect dialect, SQLObject statement) {
        List<SQLExpr> literals = new ArrayList<>();
        statement.accept(new DialectVisitor() {
            @Override
            public void preVisit(SQLObject x) {
                if (x instanceof SQLLiteralExpr && !(x instanceof SQLBooleanExpr) && !(x instanceof SQLNullExpr)) {
                    literals.add((SQLExpr) x);
                }
            }
        });
        Map<SQLExpr, Token> located = new IdentityHashMap<>();
        if (literals.isEmpty()) {
            return located;
        }
        List<Token> tokens = literalTokens(sql, dialect);
        boolean[] used = new boolean[tokens.size()];
        int next = 0;
        for (SQLExpr literal : literals) {
            Object value = druidValue(literal);
            if (value == null) {
                continue;
            }
            int found = find(tokens, used, value, next, tokens.size());
            if (found >= 0) {
                next = found + 1;
            } else {
                found = find(tokens, used, value, 0, Math.min(next, tokens.size()));
            }
            if (found >= 0) {
                used[found] = true;
                located.put(literal, tokens.get(found));
            }
        }
        return located;
    }

    /** String and number literal tokens of the text, in order. */
    static List<Token> literalTokens(String sql, SqlDialect dialect) {
        PostgreSQLLexer lexer = new PostgreSQLLexer(CharStreams.fromString(sql));
        lexer.removeErrorListeners();
        lexer.backslashEscapes = dialect != null && dialect.isBackslashEscapes();
        List<Token> tokens = new ArrayList<>();
        for (Token t = lexer.nextToken(); t.getType() != Token.EOF; t = lexer.nextToken()) {
            if (tokenValue(t, lexer.backslashEscapes) != null) {
                tokens.add(t);
            }
        }
        return tokens;
    }

    private static int find(List<Token> tokens, boolean[] used, Object value, int from, int to) {
        for (int i = from; i < to; i++) {
            if (!used[i] && matches(value, tokenValue(tokens.get(i), true))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matches(Object druid, Object token) {
        if (druid instanceof BigDecimal && token instanceof BigDecimal) {
            return ((BigDecimal) druid).compareTo((BigDecimal) token) == 0;
        }
        if (druid instanceof String && token instanceof String) {
            return druid.equals(token) || loose((String) druid).equals(loose((String) token));
        }
        return false;
    }

    private static String loose(String s) {
        return s.replace("\\", "").replace("'", "").replace("\"", "");
    }

    /** A Druid literal's value: BigDecimal (absolute, as a minus is a token of its own) or String; null to skip. */
    private static Object druidValue(SQLExpr literal) {
        try {
            if (literal instanceof SQLNumericLiteralExpr) {
                Number n = ((SQLNumericLiteralExpr) literal).getNumber();
                return n == null ? null : new BigDecimal(n.toString()).abs();
            }
            if (literal instanceof SQLTextLiteralExpr) {
                return ((SQLTextLiteralExpr) literal).getText();
            }
            if (literal instanceof SQLDateTypeExpr) {
                Object v = ((SQLDateTypeExpr) literal).getValue();
                return v == null ? null : v.toString();
            }
            String text = literal.toString();
            int a = text.indexOf('\'');
            int b = text.lastIndexOf('\'');
            return a >= 0 && b > a ? text.substring(a + 1, b).replace("''", "'") : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A literal token's value (BigDecimal or unquoted String), or null when the token is not a literal. */
    private static Object tokenValue(Token token, boolean doubleQuotedIsString) {
        String text = token.getText();
        switch (token.getType()) {
            case PostgreSQLLexer.NUMBER:
                try {
                    return new BigDecimal(text);
                } catch (NumberFormatException e) {
                    return null;
                }
            case PostgreSQLLexer.STRING:
            case PostgreSQLLexer.NATIONAL_STRING:
            case PostgreSQLLexer.UNICODE_STRING:
                return unquote(text, false);
            case PostgreSQLLexer.ESCAPE_STRING:
            case PostgreSQLLexer.BACKSLASH_STRING:
                return unquote(text, true);
            case PostgreSQLLexer.BACKSLASH_DQ:
                return doubleQuotedIsString ? unquote(text, true) : null;
            default:
                return null;
        }
    }

    private static String unquote(String text, boolean backslashEscapes) {
        int open = 0;
        while (text.charAt(open) != '\'' && text.charAt(open) != '"') {
            open++;
        }
        char quote = text.charAt(open);
        String body = text.substring(open + 1, text.length() - 1);
        StringBuilder sb = new StringBuilder(body.length());
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (backslashEscapes && c == '\\' && i + 1 < body.length()) {
                sb.append(body.charAt(++i));
            } else if (c == quote && i + 1 < body.length() && body.charAt(i + 1) == quote) {
                sb.append(c);
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
