/*
 * Shared string pieces for assembling log lines: bracket and parenthesis delimiters, separators,
 * Y/N flags, a placeholder for absent values and a millisecond unit suffix.
 */
package com.rallavex.ame.common.util.logger;

public class LoggerConstants {
    /**
     * Printed in place of a null message part.
     */
    public static final String LOG_DEFAULT = "-";
    public static final String LOG_PREFIX = "[";
    public static final String LOG_SUFFIX = "]";
    public static final String LOG_PARAM_PREFIX = "(";
    public static final String LOG_PARAM_SUFFIX = ")";
    public static final String LOG_SEP_COMMA = ",";
    public static final String LOG_SEP_POINT = ".";
    public static final String LOG_COLON = ":";
    public static final String YES = "Y";
    public static final String NO = "N";
    public static final String TIME_UNIT = "ms";

    public LoggerConstants() {
    }
}
