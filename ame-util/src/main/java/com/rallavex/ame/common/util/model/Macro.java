/*
 * Holds a Hive macro's name, lowercase parameter names and body. It expands a call by replacing
 * each whole-word, case-insensitive occurrence of a parameter in the body with the matching
 * trimmed argument. The replacement is done in one regex pass.
 */
package com.rallavex.ame.common.util.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * hive宏：create temporary macro name(parameters) body
 */
@Data
public class Macro {

    private String name;

    /**
     * 形参名，小写
     */
    private List<String> parameters;

    private String body;

    /**
     * 用调用时的实参替换宏体中的形参
     */
    public String getBody(List<String> args) {
        // Without a body, parameters or arguments there is nothing to substitute, so the stored
        // body is returned unchanged.
        if (body == null || parameters == null || args == null) {
            return body;
        }
        Map<String, String> values = new HashMap<>();
        // Pairs parameters with arguments by position up to the shorter list. Extra arguments are
        // ignored, and unpaired parameters stay as written in the body. If a name repeats, the
        // later argument wins.
        for (int i = 0; i < parameters.size() && i < args.size(); i++) {
            values.put(parameters.get(i), args.get(i).trim());
        }
        // 无形参时没有可替换的名字，空的名字会匹配每个单词边界
        values.remove("");
        if (values.isEmpty()) {
            return body;
        }
        // Names are quoted so regex characters in them match literally, then joined into one
        // alternation so a single scan replaces them all.
        String names = values.keySet().stream().map(Pattern::quote).collect(Collectors.joining("|"));
        // Word boundaries stop partial matches, so parameter x leaves xy alone. Matching ignores
        // case, and the lookup lowercases the matched text, which relies on parameters being
        // stored in lowercase.
        Matcher matcher = Pattern.compile("\\b(" + names + ")\\b", Pattern.CASE_INSENSITIVE).matcher(body);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps any $ or backslash in an argument literal. Example:
            // parameters [a, b], arguments [" 1", "2"] and body "a + B" give "1 + 2".
            matcher.appendReplacement(sb, Matcher.quoteReplacement(values.get(matcher.group(1).toLowerCase())));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
