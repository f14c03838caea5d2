/*
 * Parses a macro definition script into a Macro that holds its name, its lowercase parameter names
 * and its body. macroConvert runs extractName, then extractParams using that name, then
 * extractBody; empty input or any exception along the way gives null, and the error is logged.
 */
package com.rallavex.ame.common.util.utils;

import com.rallavex.ame.common.util.model.Macro;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class MacroUtils {

    private static final Logger LOG = LoggerFactory.getLogger(MacroUtils.class);

    public static Macro macroConvert(String script) {
        if (StringUtils.isEmpty(script)) {
            return null;
        }
        Macro macro = new Macro();
        try {
            macro.setName(extractName(script));
            macro.setParameters(extractParams(script, macro.getName()));
            macro.setBody(extractBody(script));
        } catch (Exception e) {
            LOG.error(" macroConvert error  script : {}", script, e);
            return null;
        }

        return macro;
    }

    public static String extractName(String script) {
        // The name is the last space-separated word before the first "(": "create TEMPORARY macro
        // plan(PLAN_CODE STRING)" gives "plan". A result of -1 (no "(") or 0 (the script starts
        // with "(") returns null.
        int nameIndex = script.indexOf("(");
        if (nameIndex <= 0) {
            return null;
        }
        String name = script.substring(0, nameIndex).trim();
        name = name.substring(name.lastIndexOf(" ") + 1).trim();
        return name;
    }
    public static List<String> extractParams(String script, String name) {
        // The lowercase "replace" in the pattern is replaced by the macro name, so with "plan" the
        // lookbehind accepts "REPLACE" or "plan", up to ten whitespace characters and "(", and the
        // match runs up to the next ")". The name match is case-sensitive. A null name makes
        // replaceAll throw, and macroConvert catches it.
        List<String> parameter = SqlPreprocessUtil
                .matcherList(script, "(?<=((REPLACE|replace)(\\s){0,10}\\())((?!\\)).)*(?=\\))".replaceAll("replace", name));
        // Exactly one parameter list must match; zero or several give null.
        if (CollectionUtils.isEmpty(parameter) || parameter.size() != 1) {
            return null;
        }
        String[] params = parameter.get(0).replace(")", "").split(",");
        for (int i = 0; i < params.length; i++) {
            // Each parameter keeps only its first word, lowercased: " PLAN_CODE     STRING"
            // becomes "plan_code".
            params[i] = params[i].trim().split(" ")[0].toLowerCase();
        }
        return Arrays.asList(params);
    }
    public static String extractBody(String script) {
        if (StringUtils.isEmpty(script)) {
            return null;
        }
        // The body starts right after the first ")", which is the one closing the parameter list.
        // For script2 it is "\nconcat(plan_code,'w')\n" once the trailing ";" is removed.
        int bodyStartIndex = script.toLowerCase().indexOf(")");
        // When there is no ")", indexOf gives -1 and the index becomes 0, which the check below
        // rejects. A ")" at position 0 gives 1 and is rejected as well.
        bodyStartIndex = bodyStartIndex + 1 <= script.length() ? bodyStartIndex + 1 : 0;
        // A final ";" and any whitespace after it are stripped before cutting. The start index
        // stays valid because it lies before the removed tail.
        script = script.replaceAll(";\\s*$", "");
        if (bodyStartIndex <= 1) {
            return null;
        }
        return script.substring(bodyStartIndex);
    }
    
    /**
     * Parses the second sample script and prints the resulting Macro.
     */
    public static void main(String[] args) {
        String script = "create TEMPORARY MACRO PLAN   ( PLAN_CODE     STRING, PLAN_NAME   STRING    )\nCASE\n    WHEN plan_code = '990800' THEN '990800-农业险汇总'\n    WHEN plan_code = '991100' THEN '991100-健康险汇总()'\n    WHEN plan_code = '990500' THEN '990500-责任险汇总'\n    WHEN plan_code = '990300' THEN '990300-车险汇总'\n    ELSE '0000'\nEND ;";
        String script2 = "create TEMPORARY macro plan(PLAN_CODE STRING)\nconcat(plan_code,'w')\n;";
        Macro m = macroConvert(script2);
        System.out.println(m);
    }
}
