// Stand-in for the bigmeta library: classifies a statement by its leading keywords and hands the ones that carry
// tables to Druid, trying the dialect's parsers in turn.
package com.rallavex.bigmeta.parse.druid;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.rallavex.bigmeta.common.spliter.SqlScanner;
import com.rallavex.bigmeta.parse.enums.SqlDialect;
import com.rallavex.bigmeta.parse.exception.ParseException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StatementParser {

    /** What a statement is, judged from its leading keywords. */
    public enum Kind {
        /** Blank or comment only. */
        EMPTY,
        SET,
        ANALYZE,
        /** DDL that defines no table from a query: ALTER, DROP, COMMENT, GRANT, CREATE FUNCTION, TRUNCATE, ... */
        OTHER_DDL,
        /** Anything else with no tables to report: BEGIN, COMMIT, USE, SHOW, VACUUM, ... */
        OTHER,
        /** Handed to Druid. */
        PARSE
    }

    private static final Set<String> DDL_WORDS = new HashSet<>(Arrays.asList(
            "alter", "drop", "comment", "grant", "revoke", "truncate", "rename", "msck", "reindex", "cluster",
            "security"));
    private static final Set<String> OTHER_WORDS = new HashSet<>(Arrays.asList(
            "begin", "start", "end", "commit", "rollback", "abort", "savepoint", "release", "vacuum", "reset", "use",
            "show", "desc", "describe", "explain", "add", "delete_jar", "list", "load", "call", "do", "refresh",
            "invalidate", "declare", "fetch", "close", "open", "lock", "unlock", "checkpoint", "deallocate",
            "prepare", "execute", "exec", "copy", "discard", "listen", "notify", "unlisten", "raise", "perform",
            "kill", "export", "import", "compute", "dfs", "source", "reload", "purge", "shutdown", "clean"));
    /** Words that may stand between CREATE and TABLE/VIEW. */
    private static final Set<String> CREATE_MODIFIERS = new HashSet<>(Arrays.asList(
            "or", "replace", "global", "local", "temp", "temporary", "unlogged", "external", "materialized",
            "transactional", "recursive", "force", "if", "not", "exists"));

    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z_0-9]*");
    private static final Pattern SET_ASSIGN = Pattern.compile(
            "(?is)^set\\s+(?:session\\s+|local\\s+)?([^\\s=]+?)\\s*(?:=|\\s(?i:to)\\s)\\s*(.*)$");
    /** PostgreSQL/Gauss table modifiers Druid does not know, blanked out before parsing. */
    private static final Pattern PG_CREATE_MODIFIER = Pattern.compile(
            "(?is)^(\\s*create\\s+)((?:(?:global|local)\\s+)?(?:temporary|temp|unlogged)\\s+)(table\\s)");
    /** Gauss distribution clause at the end of a CREATE TABLE ... AS, blanked out before parsing. */
    private static final Pattern GAUSS_DISTRIBUTE = Pattern.compile(
            "(?is)\\sdistribute\\s+by\\s+(?:hash\\s*\\([^)]*\\)|replication|roundrobin)\\s*$");

    private StatementParser() {
    }

    /** Classifies one statement (comments already blanked). */
    public static Kind classify(String blanked) {
        String text = blanked.trim();
        if (text.isEmpty()) {
            return Kind.EMPTY;
        }
        Matcher m = WORD.matcher(text);
        if (!m.lookingAt()) {
            return Kind.PARSE;
        }
        String first = m.group().toLowerCase(Locale.ROOT);
        if ("set".equals(first)) {
            return Kind.SET;
        }
        if ("analyze".equals(first) || "analyse".equals(first)) {
            return Kind.ANALYZE;
        }
        if (DDL_WORDS.contains(first)) {
            return Kind.OTHER_DDL;
        }
        if (OTHER_WORDS.contains(first)) {
            return Kind.OTHER;
        }
        if ("create".equals(first)) {
            Matcher words = WORD.matcher(text);
            words.region(m.end(), text.length());
            while (words.find()) {
                String w = words.group().toLowerCase(Locale.ROOT);
                if ("table".equals(w) || "view".equals(w)) {
                    return Kind.PARSE;
                }
                if (!CREATE_MODIFIERS.contains(w)) {
                    return Kind.OTHER_DDL;
                }
            }
            return Kind.OTHER_DDL;
        }
        return Kind.PARSE;
    }

    /**
     * The variables a SET statement assigns: name → value, the value with one layer of quotes taken off; null when
     * the statement assigns nothing in the key = value / key TO value form.
     */
    public static Map<String, String> setVariables(String blanked) {
        Matcher m = SET_ASSIGN.matcher(blanked.trim());
        if (!m.matches()) {
            return null;
        }
        Map<String, String> vars = new LinkedHashMap<>();
        vars.put(m.group(1), unquote(m.group(2).trim()));
        return vars;
    }

    /** Takes one layer of ' or " off a value that is a single quoted string. */
    static String unquote(String value) {
        if (value.length() >= 2) {
            char q = value.charAt(0);
            if ((q == '\'' || q == '"') && value.charAt(value.length() - 1) == q) {
                String inner = value.substring(1, value.length() - 1);
                String doubled = String.valueOf(q) + q;
                if (!inner.replace(doubled, "").contains(String.valueOf(q))) {
                    return inner.replace(doubled, String.valueOf(q));
                }
            }
        }
        return value;
    }

    /** A statement as parsed by Druid, with the parser that took it. */
    public static final class Parsed {
        public final SQLStatement statement;
        public final DbType dbType;

        Parsed(SQLStatement statement, DbType dbType) {
            this.statement = statement;
            this.dbType = dbType;
        }
    }

    /**
     * Parses one statement with Druid. The text handed over has its comments blanked and, for PostgreSQL/Gauss,
     * table modifiers Druid does not know blanked too (same length, so offsets stay).
     *
     * @return null when the text holds no statement
     * @throws ParseException when no parser of the dialect takes it
     */
    public static Parsed parse(String sql, SqlDialect dialect) {
        SqlDialect d = dialect == null ? SqlDialect.HIVE : dialect;
        String text = SqlScanner.blankComments(sql, d);
        if (d.isPostgresLike()) {
            text = blank(text, PG_CREATE_MODIFIER, 2);
            text = blank(text, GAUSS_DISTRIBUTE, 0);
        }
        RuntimeException first = null;
        for (DbType dbType : d.getDbTypes()) {
            try {
                List<SQLStatement> statements = SQLUtils.parseStatements(text, dbType);
                for (SQLStatement statement : statements) {
                    if (statement != null) {
                        return new Parsed(statement, dbType);
                    }
                }
                return null;
            } catch (RuntimeException | StackOverflowError e) {
                if (first == null) {
                    first = e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
                }
            }
        }
        throw new ParseException(first, "syntax error (" + d + "): " + first.getMessage());
    }

    private static String blank(String text, Pattern pattern, int group) {
        Matcher m = pattern.matcher(text);
        if (!m.find()) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text);
        for (int i = m.start(group); i < m.end(group); i++) {
            if (sb.charAt(i) != '\n' && sb.charAt(i) != '\r') {
                sb.setCharAt(i, ' ');
            }
        }
        return sb.toString();
    }
}
