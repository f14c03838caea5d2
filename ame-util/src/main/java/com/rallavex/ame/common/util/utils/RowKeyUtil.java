/*
 * Builds a row key as the HashUtil.generate result, an underscore, then the qualified name.
 */
package com.rallavex.ame.common.util.utils;

public class RowKeyUtil {
    public static String getRowKey(String qualifiedName) {
        return String.format("%s_%s", HashUtil.generate(qualifiedName), qualifiedName);
    }
}
