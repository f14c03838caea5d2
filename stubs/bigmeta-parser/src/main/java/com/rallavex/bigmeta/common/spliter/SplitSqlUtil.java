// Stand-in for the bigmeta library: comment removal and statement splitting for SQL scripts, on an own scanner that
// leaves string literals, quoted identifiers, $tag$ bodies and ${var} placeholders alone.
package com.rallavex.bigmeta.common.spliter;

import com.rallavex.bigmeta.parse.enums.SqlDialect;

import java.util.ArrayList;
import java.util.List;

public final class SplitSqlUtil {

    private SplitSqlUtil() {
    }

    /**
     * Removes -- and block comments. Line breaks stay (a block comment becomes the line breaks it held, or one space).
     * Null gives "".
     */
    public static String trimComment(String script, SqlDialect dialect) {
        if (script == null) {
            return "";
        }
        byte[] kinds = SqlScanner.classify(script, dialect);
        StringBuilder sb = new StringBuilder(script.length());
        int i = 0;
        while (i < kinds.length) {
            if (kinds[i] == SqlScanner.LINE_COMMENT) {
                i++;
            } else if (kinds[i] == SqlScanner.BLOCK_COMMENT) {
                int end = i;
                boolean lineBreak = false;
                // one comment ends where the kind changes or another comment starts right after it
                while (end < kinds.length && kinds[end] == SqlScanner.BLOCK_COMMENT) {
                    char c = script.charAt(end);
                    if (c == '\n' || c == '\r') {
                        sb.append(c);
                        lineBreak = true;
                    }
                    end++;
                }
                if (!lineBreak) {
                    sb.append(' ');
                }
                i = end;
            } else {
                sb.append(script.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Splits a script on its top-level semicolons. Each statement is trimmed and has no ';'; blank or comment-only
     * pieces are left out. Never null.
     */
    public static List<String> splitStatement(String script, SqlDialect dialect) {
        List<String> statements = new ArrayList<>();
        if (script == null || script.isEmpty()) {
            return statements;
        }
        byte[] kinds = SqlScanner.classify(script, dialect);
        int start = 0;
        for (int i = 0; i <= kinds.length; i++) {
            if (i == kinds.length || (kinds[i] == SqlScanner.CODE && script.charAt(i) == ';')) {
                addPiece(script, kinds, start, i, statements);
                start = i + 1;
            }
        }
        return statements;
    }

    private static void addPiece(String script, byte[] kinds, int start, int end, List<String> statements) {
        boolean hasCode = false;
        for (int k = start; k < end && !hasCode; k++) {
            hasCode = kinds[k] != SqlScanner.LINE_COMMENT && kinds[k] != SqlScanner.BLOCK_COMMENT
                    && !Character.isWhitespace(script.charAt(k));
        }
        if (hasCode) {
            statements.add(script.substring(start, end).trim());
        }
    }
}
