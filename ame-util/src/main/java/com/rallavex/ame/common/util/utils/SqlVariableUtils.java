/*
 * Finds ${...} placeholders in SQL text and substitutes values for them. Values come from a map
 * keyed by the full placeholder, from one default value, or from Hive "set key=value" statements.
 * getVariableKeys supplies the placeholders to each replace method, and translateVarKey and
 * getReplaceKey wrap bare names as "${name}" so that map keys match those placeholders.
 */
package com.rallavex.ame.common.util.utils;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SqlVariableUtils {

    /**
     * Matches "${", one or more characters other than whitespace, '|' or '{', then "}": "${dt}"
     * matches, while "${a b}" does not.
     */
    private static final String VARIABLE_REGEX = "(\\$\\{[^\\s|\\{]+\\})";

    /**
     * 获取 SQL 中变量 Key (${xxx})
     *
     * @param content sql
     * @return key list
     */
    public static List<String> getVariableKeys(String content) {
        // A null or blank input gives a new empty list rather than null.
        if (StringUtils.isBlank(content)) {
            return Lists.newArrayList();
        }
        return SqlPreprocessUtil.matcherList(content, VARIABLE_REGEX);
    }

    /**
     * Wraps each key as a placeholder, so {"x": "1"} becomes {"${x}": "1"}. A null map gives null.
     */
    public static Map<String, String> translateVarKey(Map<String, String> globalVariables) {
        if (Objects.isNull(globalVariables)) {
            return null;
        }
        Map<String, String> translateMap = new HashMap<>(globalVariables.size());
        globalVariables.forEach((k, v) -> {
            translateMap.put("${" + k + "}", v);
        });
        return translateMap;
    }

    /**
     * 替换 Sql 中变量
     *
     * @param content SQL
     * @param variableValue <${xxx},${xxx}值>
     */
    public static String replaceVariables(String content, Map<String, String> variableValue) {
        // variableValue must be non-null whenever the content has placeholders, because it is read
        // below without a check.
        List<String> variateList = getVariableKeys(content);
        if (CollectionUtils.isEmpty(variateList)) {
            return content;
        }
        // Duplicates are dropped because each String.replace already replaces every literal
        // occurrence of a key.
        variateList = variateList.stream().distinct().collect(Collectors.toList());

        String result = content;
        for (String varKey : variateList) {
            String value = variableValue.get(varKey);
            // A missing or blank value leaves the placeholder in the text as it is.
            if (StringUtils.isNotBlank(value)) {
                result = result.replace(varKey, value);
            }
        }
        return result;
    }

    /**
     * 替换 SQL 中变量为默认值
     */
    public static String replaceVariablesToDefault(String content, String defaultValue) {
        // Every placeholder found becomes defaultValue. Repeated keys need no distinct step,
        // because the first replace has already removed them all.
        List<String> variateList = getVariableKeys(content);
        if (CollectionUtils.isEmpty(variateList)) {
            return content;
        }
        String result = content;
        for (String varKey : variateList) {
            result = result.replace(varKey, defaultValue);
        }
        return result;
    }

    /**
     * 组成 Hive 变量声明语句，替换 SQL 中变量
     *
     * @param content SQL
     * @param sqlList 语句声明，格式必为 set key=value;
     */
    public static String replaceHiveVariables(String content, List<String> sqlList) {
        // Each statement yields two placeholder keys for its value, then replaceVariables does the
        // substitution; with no usable statement the content comes back unchanged.
        if (CollectionUtils.isEmpty(sqlList)) {
            return content;
        }
        Map<String, String> hiveVariables = new HashMap<>(16);
        sqlList.forEach(sql -> {
            String trimmedSql = sql.trim();
            // The "set" prefix is checked case-insensitively on the trimmed statement; any other
            // statement is skipped.
            if (!trimmedSql.toLowerCase().startsWith("set")) {
                return;
            }
            String assignment = trimmedSql.substring("set".length()).trim();
            int equalIndex = assignment.indexOf("=");
            if (equalIndex == -1) {
                return;
            }
            String key = assignment.substring(0, equalIndex).trim();
            // The value is everything after the first '=', so "set a=b=c" gives key "a" and value
            // "b=c". A later statement for the same key overwrites an earlier one.
            String value = assignment.substring(equalIndex + 1, assignment.length()).trim();
            hiveVariables.put(getReplaceKey(key), value);

            // Each variable can be written with or without its namespace. "set hivevar:x=1" fills
            // both ${hivevar:x} and ${x}, and "set x=1" fills both ${x} and ${hiveconf:x}.
            if (key.toLowerCase().startsWith("hivevar:") || key.toLowerCase().startsWith("hiveconf:")) {
                String[] keys = key.split(":");
                hiveVariables.put(getReplaceKey(keys[1]), value);
            } else {
                hiveVariables.put(getReplaceKey("hiveconf:" + key), value);
            }
        });
        if (hiveVariables.size() == 0) {
            return content;
        }
        return replaceVariables(content, hiveVariables);
    }

    private static String getReplaceKey(String key) {
        return "${" + key + "}";
    }

}
