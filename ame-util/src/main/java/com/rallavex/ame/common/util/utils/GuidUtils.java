/*
 * Builds and parses dot-separated GUID strings of the form tenant.workspace.datasource using
 * GUID.SEPARATOR.
 */
package com.rallavex.ame.common.util.utils;

import com.rallavex.ame.common.util.model.GUID;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class GuidUtils {
    public static String concat(String... part) {
        // concat("t", "w", "d") gives "t.w.d".
        return Stream.of(part).collect(Collectors.joining(GUID.SEPARATOR));
    }


    /**
     * 解析 tenant.workspace.source 形式的数据源 guid
     * @param guid
     */
    public static GUID fromDatasourceGUID(String guid) {
        if (StringUtils.isEmpty(guid)) {
            return null;
        }
        GUID result = null;
        // StringUtils.split drops empty tokens, so "t..w.d" parses like "t.w.d", and parts after
        // the third are ignored. Null or empty input gives null, and fewer than three tokens
        // throws.
        String[] guidNames = StringUtils.split(guid, GUID.SEPARATOR);
        if (guidNames.length < 3) {
            throw new IllegalArgumentException("guid is invalid,format = tenant.workspace.source.xxx..");
        } else {
            result = new GUID(guidNames[0], guidNames[1], guidNames[2]);
        }
        return result;
    }
}
