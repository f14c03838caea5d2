/*
 * Extracts "-x value" option pairs from a command-line string with a regex and builds, from the -v
 * options, a map of variable names to values. Quote stripping is shared through removeSymbol,
 * which trims at most one given character from each end.
 */
package com.rallavex.ame.common.util.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CommandParserUtils {
    /**
     * A dash and one letter, then whitespace, then a run of non-space characters. The value
     * therefore stops at the first space even inside quotes, and a dash-letter inside a word, as
     * in "a-b c", also matches.
     */
    private static final Pattern COMMAND_PATTERN = Pattern.compile("(\\-[a-zA-Z])\\s+(\\S+)");
    private static final String QUOTES = "\"";
    private static final String SINGLE_QUOTES = "'";

    /**
     * 解析命令行
     */
    public static List<CommandOption> commandParser(String command) {
        // Options are kept in command order and duplicates are not merged: "-d db -v \"a=1\""
        // gives (-d, db) and (-v, "a=1").
        Matcher matcher = COMMAND_PATTERN.matcher(command);
        List<CommandOption> commandOptions = new ArrayList<>();
        while (matcher.find()) {
            String option = matcher.group(1);
            String value = matcher.group(2);
            commandOptions.add(new CommandOption(option, value));
        }
        return commandOptions;
    }

    /**
     * 获取高斯参数化中的参数
     */
    public static Map<String, String> getGaussCommandVariable(String command) {
        Map<String, String> variables = new HashMap<>();
        List<CommandOption> commandParams = CommandParserUtils.commandParser(command);
        if (CollectionUtils.isEmpty(commandParams)) {
            return variables;
        }
        for (CommandOption commandOption : commandParams) {
            // Both -v and -V are accepted. The value is split at its first "=", so "\"k=a=b\""
            // maps k to a=b. Values without "=" are skipped, and a repeated key keeps its last
            // value.
            if ("-v".equalsIgnoreCase(commandOption.getOption())) {
                String pValue = commandOption.getValue();
                if (StringUtils.isBlank(pValue)) {
                    continue;
                }
                pValue = removeQuotes(pValue);
                String[] kv = pValue.split("=", 2);
                if (kv.length == 2) {
                    variables.put(kv[0], kv[1]);
                }
            }
        }
        return variables;
    }

    public static String removeQuotes(String str) {
        return removeSymbol(str, QUOTES);
    }

    /**
     * Blank input is returned as is. Only one symbol is removed at each end, so "\"\"x\"" becomes
     * "\"x".
     */
    private static String removeSymbol(String str, String symbol) {
        if (StringUtils.isBlank(str)) {
            return str;
        }
        if (str.startsWith(symbol)) {
            str = str.substring(1);
        }
        if (str.endsWith(symbol)) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    public static String removeSingleQuotes(String str) {
        return removeSymbol(str, SINGLE_QUOTES);
    }

    public static class CommandOption {
        private final String option;
        private final String value;

        public CommandOption(String option, String value) {
            this.option = option;
            this.value = value;
        }

        public String getOption() {
            return option;
        }

        public String getValue() {
            return value;
        }
    }
}
