/*
 * Static logging helpers over SLF4J in two styles: the overloads taking only Objects join every
 * argument through getLogString, which renders each part with ConstructMsgUtil.constructMsg and a
 * trailing comma, while the overloads taking a String message hand it and its arguments to SLF4J
 * placeholder formatting. bizInfo and slsDetail write to two fixed loggers named by the inherited
 * constants, and slsDetail adds a bracketed header with business, action and a Y/N outcome. The
 * info helpers and every String-message overload check the level first, so strings are not built
 * when that level is off.
 */
package com.rallavex.ame.common.util.logger;

import com.rallavex.ame.common.util.utils.ConstructMsgUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public class LoggerUtil
        extends LoggerNames {
    private static final Logger DETAIL_LOGGER = LoggerFactory
            .getLogger(AME_SERVICE_DETAIL);

    private static final Logger SLS_LOGGER = LoggerFactory
            .getLogger(AME_SERVICE_SLS_DETAIL);

    public LoggerUtil() {
    }

    /**
     * Accepts a null logger and does nothing. Because Java prefers the more specific overload, a
     * call whose second argument is a String, such as info(log, "a", 1), resolves to the
     * placeholder overload below instead of this one.
     */
    public static void info(Logger log, Object... msg) {
        if (log != null && log.isInfoEnabled()) {
            log.info(getLogString(msg));
        }
    }

    public static void warn(Logger log, Object... msg) {
        if (log != null) {
            log.warn(getLogString(msg));
        }
    }

    public static void warn(Logger log, Throwable e, Object... msg) {
        if (log != null) {
            log.warn(getLogString(msg), e);
        }
    }

    public static void error(Logger log, Object... msg) {
        if (log != null) {
            log.error(getLogString(msg));
        }
    }

    public static void error(Logger log, Throwable e, Object... msg) {
        if (log != null) {
            log.error(getLogString(msg), e);
        }
    }

    /**
     * Every part, the last included, is followed by a comma, and null parts print as "-":
     * getLogString("a", null, 5) gives "a,-,5,", and no arguments give "".
     */
    public static String getLogString(Object... msg) {
        StringBuilder log = new StringBuilder();

        for (Object s : msg) {
            log.append((null == s) ? LoggerConstants.LOG_DEFAULT : ConstructMsgUtil.constructMsg(s));
            log.append(LoggerConstants.LOG_SEP_COMMA);
        }


        return log.toString();
    }

    public static void bizInfo(Object... msg) {
        if (DETAIL_LOGGER.isInfoEnabled()) {
            DETAIL_LOGGER.info(getLogString(msg));
        }
    }

    /**
     * For biz "order", action "create", success true and parts "a", "b", the line is
     * "[order,create,Y](a,b,)".
     */
    public static void slsDetail(String biz, String action, boolean isSuccess, Object... msg) {
        if (SLS_LOGGER.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(LOG_PREFIX).append(biz).append(LOG_SEP_COMMA).append(action).append(LOG_SEP_COMMA)
                    .append(isSuccess ? YES : NO).append(LOG_SUFFIX);

            sb.append(LOG_PARAM_PREFIX).append(getLogString(msg)).append(LOG_PARAM_SUFFIX);
            SLS_LOGGER.info(sb.toString());
        }
    }

    public static boolean isInfoEnabled(Logger logger) {
        return logger.isInfoEnabled();
    }

    /**
     * Unlike the Object-only overloads, these require a non-null logger, because the level check
     * dereferences it.
     */
    public static void info(Logger logger, String logMsg, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(logMsg, args);
        }
    }

    public static void error(Logger logger, String logMsg, Object... args) {
        if (logger.isErrorEnabled()) {
            logger.error(logMsg, args);
        }
    }

    /**
     * The message is formatted here so that the throwable can be passed to SLF4J as a separate
     * argument and its stack trace is kept.
     */
    public static void error(Logger logger, Throwable t, String logMsg, Object... args) {
        if (logger.isErrorEnabled()) {
            logger.error(format(logMsg, args), t);
        }
    }

    /**
     * Being non-varargs, this is chosen over the String-plus-varargs overload when the only extra
     * argument is a Throwable.
     */
    public static void error(Logger logger, String logMsg, Throwable t) {
        if (logger.isErrorEnabled()) {
            logger.error(logMsg, t);
        }
    }

    public static void warn(Logger logger, String logMsg, Throwable t) {
        if (logger.isWarnEnabled()) {
            logger.warn(logMsg, t);
        }
    }

    public static void warn(Logger logger, String logMsg, Object... args) {
        if (logger.isWarnEnabled()) {
            logger.warn(logMsg, args);
        }
    }

    /**
     * With no parameters the message is returned untouched, so literal braces survive; otherwise
     * each "{}" takes the next parameter in order, so format("a {} b", 1) gives "a 1 b".
     */
    private static String format(String message, Object... params) {
        if (params == null || params.length == 0) {
            return message;
        }
        FormattingTuple formatTuple = MessageFormatter.arrayFormat(
                message, params);
        return formatTuple.getMessage();
    }
}
