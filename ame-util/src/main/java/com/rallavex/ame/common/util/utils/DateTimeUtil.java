/*
 * Formats the current local time, in the system default zone, as text at second or millisecond
 * precision.
 */
package com.rallavex.ame.common.util.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateTimeUtil {
    /**
     * DateTimeFormatter instances are immutable, so these shared constants can be used from any
     * thread.
     */
    public static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter DATETIME_MILLIS_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * 获取当前时间 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentDateTime() {
        LocalDateTime now = LocalDateTime.now();
        return DATETIME_FORMATTER.format(now);
    }

    /**
     * 获取当前时间值
     */
    public static String getTs() {
        LocalDateTime now = LocalDateTime.now();
        // Same layout as getCurrentDateTime plus a dot and three millisecond digits.
        return DATETIME_MILLIS_FORMATTER.format(now);
    }

    public static void main(String[] args) {
        System.out.println(getCurrentDateTime());
    }
}
