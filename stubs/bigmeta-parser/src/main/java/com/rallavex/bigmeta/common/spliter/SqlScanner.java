// Stand-in for the bigmeta library: a small character scanner that tells, for every character of a SQL script,
// whether it is code, a comment, or inside something quoted (string literal, quoted identifier, PostgreSQL
// $tag$ body, ${var} placeholder). SplitSqlUtil and the parser stand-in build on it.
package com.rallavex.bigmeta.common.spliter;

import com.rallavex.bigmeta.parse.enums.SqlDialect;

public final class SqlScanner {

    public static final byte CODE = 0;
    public static final byte LINE_COMMENT = 1;
    public static final byte BLOCK_COMMENT = 2;
    public static final byte QUOTED = 3;

    private SqlScanner() {
    }

    /** The kind of every character of text. */
    public static byte[] classify(String text, SqlDialect dialect) {
        SqlDialect d = dialect == null ? SqlDialect.HIVE : dialect;
        boolean pgLike = d.isPostgresLike();
        boolean backslash = d.isBackslashEscapes();
        boolean backticks = d == SqlDialect.HIVE || d == SqlDialect.SPARKSQL;
        int n = text.length();
        byte[] kinds = new byte[n];
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            char next = i + 1 < n ? text.charAt(i + 1) : '\0';
            int end;
            byte kind;
            if (c == '-' && next == '-') {
                end = text.indexOf('\n', i);
                end = end < 0 ? n : end;
                kind = LINE_COMMENT;
            } else if (c == '/' && next == '*') {
                end = blockCommentEnd(text, i, pgLike);
                kind = BLOCK_COMMENT;
            } else if (c == '\'') {
                boolean escapes = backslash || (pgLike && isEscapePrefixed(text, i));
                end = quotedEnd(text, i, '\'', escapes);
                kind = QUOTED;
            } else if (c == '"') {
                end = quotedEnd(text, i, '"', backslash);
                kind = QUOTED;
            } else if (c == '`' && backticks) {
                end = quotedEnd(text, i, '`', false);
                kind = QUOTED;
            } else if (c == '$' && next == '{') {
                end = text.indexOf('}', i + 2);
                end = end < 0 ? n : end + 1;
                kind = QUOTED;
            } else if (c == '$' && pgLike && (i == 0 || !isIdentChar(text.charAt(i - 1)))
                    && dollarTagEnd(text, i) > 0) {
                int tagEnd = dollarTagEnd(text, i);
                String tag = text.substring(i, tagEnd);
                int close = text.indexOf(tag, tagEnd);
                end = close < 0 ? n : close + tag.length();
                kind = QUOTED;
            } else {
                end = i + 1;
                kind = CODE;
            }
            for (int k = i; k < end; k++) {
                kinds[k] = kind;
            }
            i = end;
        }
        return kinds;
    }

    /** text with every comment character replaced by a space (line breaks kept): same length, same offsets. */
    public static String blankComments(String text, SqlDialect dialect) {
        byte[] kinds = classify(text, dialect);
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < kinds.length; i++) {
            if ((kinds[i] == LINE_COMMENT || kinds[i] == BLOCK_COMMENT) && sb.charAt(i) != '\n' && sb.charAt(i) != '\r') {
                sb.setCharAt(i, ' ');
            }
        }
        return sb.toString();
    }

    private static int blockCommentEnd(String text, int start, boolean nested) {
        int n = text.length();
        int depth = 0;
        int i = start;
        while (i < n) {
            if (text.startsWith("/*", i) && (depth == 0 || nested)) {
                depth++;
                i += 2;
            } else if (text.startsWith("*/", i)) {
                depth--;
                i += 2;
                if (depth == 0) {
                    return i;
                }
            } else {
                i++;
            }
        }
        return n;
    }

    /** End (exclusive) of the quoted run that opens at start; a doubled quote stays inside. */
    private static int quotedEnd(String text, int start, char quote, boolean backslashEscapes) {
        int n = text.length();
        int i = start + 1;
        while (i < n) {
            char c = text.charAt(i);
            if (backslashEscapes && c == '\\') {
                i += 2;
            } else if (c == quote) {
                if (i + 1 < n && text.charAt(i + 1) == quote) {
                    i += 2;
                } else {
                    return i + 1;
                }
            } else {
                i++;
            }
        }
        return n;
    }

    /** True when the quote at index is the start of a PostgreSQL E'...' string. */
    private static boolean isEscapePrefixed(String text, int quoteIndex) {
        if (quoteIndex == 0) {
            return false;
        }
        char p = text.charAt(quoteIndex - 1);
        if (p != 'e' && p != 'E') {
            return false;
        }
        return quoteIndex < 2 || !isIdentChar(text.charAt(quoteIndex - 2));
    }

    /** End (exclusive) of a $tag$ / $$ opening at start, or -1. */
    private static int dollarTagEnd(String text, int start) {
        int n = text.length();
        int i = start + 1;
        if (i < n && (Character.isLetter(text.charAt(i)) || text.charAt(i) == '_')) {
            while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                i++;
            }
        }
        return i < n && text.charAt(i) == '$' ? i + 1 : -1;
    }

    private static boolean isIdentChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }
}
