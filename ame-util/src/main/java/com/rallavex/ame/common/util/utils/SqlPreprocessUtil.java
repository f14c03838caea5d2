/*
 * Prepares SQL script text for later processing: it splits scripts into statements, strips
 * comments and backslash command lines, filters out definition statements, groups statements by
 * `use` database, substitutes `${...}` variables, expands macro calls and wraps statements as
 * JSON. splitSqlScript splits on every semicolon through sqlSplit. It then hands the pieces to
 * checkRepair, which uses checkSql (removeComment plus getStartsStr) to glue back fragments whose
 * first word is not an accepted keyword. macroReplace splits the statements into create-macro
 * definitions and the rest, builds a name-ordered map through extractMacro, and rewrites calls in
 * the rest. Most methods judge a statement by its first word, taken from sqlTrim's flattened
 * lowercase text, and many log a failure and return null rather than throw.
 */
package com.rallavex.ame.common.util.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.model.Macro;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Every member is static and the fields are only loggers and pattern constants, so the methods
 * share no mutable state and need no call order.
 */
public class SqlPreprocessUtil {
    /**
     * 脚本规则扫描
     */
    private static final Logger CHECKE_VARIATE_LOG = LoggerFactory.getLogger("AME-SERVICE-SCRIPT-CHECKEVARIATE");
    /**
     * 变量的日志
     */
    private static final Logger VARIATE_LOG = LoggerFactory.getLogger("AME-SERVICE-VARIATE");
    /**
     * 匹配macro调用的正则
     */
    public static final String MACRO_VARIATE_REGEX = "(?=((REPLACE|replace)(\\s){0,10}\\())((?!\\)).)*(\\))";
    /**
     * 匹配macro参数的正则
     */
    public static final String MACRO_VARIATE_PARAMETER_REGEX = "(?<=((REPLACE|replace)(\\s){0,10}\\())((?!\\)).)*(?=\\))";
    /**
     * Class logger for info and error output of the splitting, filtering and replacement methods,
     * apart from the two named channel loggers above.
     */
    private static final Logger log = LoggerFactory.getLogger(SqlPreprocessUtil.class);
    // sql分隔符
    private static final String SQL_SPLIT_REGEX = "\\s*;\\s*(?=([^']*'[^']*')*[^']*$)";
    // sql 变量字符串 例如${yyyyMMdd}
    public static final String VARIATE_PLACEHOLDER_REGEX = "(?=(\\$\\{)+)((?!\\}).)*(}=?)";
    // sql分隔符
    private static final String SQL_SPLIT_STRING = ";";
    // 识别use语句的PATTERN
    private static final Pattern USE_DB_PATTERN = Pattern.compile("^use\\s*(.*)", Pattern.CASE_INSENSITIVE);

    /**
     * 判断sql
     * @param sql
     * @param sqlKeyword
     * @return
     */
    public static boolean checkSql(String sql, String sqlKeyword) {
        // Defaults to accepting the text: true comes back when either argument is null, when
        // nothing is left after removing comments, or when the lowercase first word occurs in
        // sqlKeyword.
        boolean flag = true;
        if (sql == null || sqlKeyword == null) {
            return flag;
        }

        // Comments are dropped first so that a fragment opening with "-- note" lines is judged by
        // its real first word.
        String sqlWithoutComment = removeComment(sql);
        String firstStr = getStartsStr(sqlWithoutComment);
        // The keyword test is a substring test on the whole sqlKeyword text. With "select,insert",
        // the first word "sel" is accepted and "update" is not.
        flag = firstStr == null || sqlKeyword.contains(firstStr.toLowerCase());
        return flag;
    }

    /**
     * 根据空格rtim获取前面字符串
     * @param sql
     * @return
     */
    private static String getStartsStr(String sql) {
        // A null or empty input gives null, which checkSql treats as accepted.
        if (StringUtils.isEmpty(sql)) {
            return null;
        }
        // sqlTrim turns newlines and tabs into spaces and lowercases the text, so "SELECT\n a"
        // becomes "select a" and its first word is "select".
        String result = sqlTrim(sql);
        int index = result.indexOf(" ");

        // With no space, the whole trimmed text is the word, as with "commit".
        if(index < 0) {
            return result;
        }
        result = result.substring(0, index).trim();

        return result;
    }

    /**
     * 判断是符合以指定字符串开头。
     * @param sql
     * @param targetStr
     * @return
     */
    public static boolean startsWith(String sql, String targetStr) {
        boolean flag = false;

        // Either argument being null or empty gives false.
        if (StringUtils.isEmpty(sql) || StringUtils.isEmpty(targetStr)) {
            return flag;
        }
        // This compares the whole first word, not a prefix. startsWith("settings x", "set") is
        // false because the word is "settings". Input that is only whitespace yields an empty
        // word, which matches no non-empty target.
        String startStr = getStartsStr(sql);
        return startStr.equalsIgnoreCase(targetStr);
    }

    /**
     * 按分隔符拆分sql
     */
    private static String[] sqlSplit(String sqlStr, String regex) {
        // Stays null if split throws; the failure is logged and not rethrown.
        String[] sqlArr = null;
        try {
            sqlArr = sqlStr.split(regex);
        } catch (Throwable e) {
            log.error("[SqlParseResultUtil.preSplitSqlScript] error, exception:{}, allSql:", e.getMessage(), sqlStr);
        }
        return sqlArr;
    }

    /**
     * 按照规则拆分sql
     * @param allSql
     * @param sqlKeywords
     * @return
     */
    public static List<String> splitSqlScript (String allSql, String sqlKeywords) {
        // There are three outcomes: an empty list for null or empty input, the repaired
        // statements, or null when anything throws.
        try {
            List<String> result = new ArrayList<>();
            String[] sqlArr = null;
            if (!StringUtils.isEmpty(allSql)) {
                log.info("[SqlParseResultUtil.preSplitSqlScript] : before split, allSql size is " + allSql.length());

                //sql语句先做初步拆分
                sqlArr = sqlSplit(allSql, SQL_SPLIT_STRING);
                log.info("[SqlParseResultUtil.preSplitSqlScript] : after split ," +
                        "the sqlArr's size is " + sqlArr.length);

                // sql脚本检查
                result = checkRepair(sqlArr, sqlKeywords);
            }
            return result;
        } catch (Exception e){
            log.error("splitSqlScript execute error,content:{},sqlKeywords:{} ", allSql, sqlKeywords, e);
            return null;
        }
    }

    /**
     * 过滤用于变量定义的sql
     * @param sqls
     * @return
     */
    public static List<String> sqlFilter(List<String> sqls) {
        // Null or empty input, or any exception, gives null. Otherwise the original statement
        // texts are kept in order.
        if(CollectionUtils.isEmpty(sqls)) {
            return null;
        }
        try {
            return sqls.stream().filter(t -> {
                // The text is lowercased here, which is why the lowercase literals in the replace
                // calls below match.
                String value = sqlTrim(t);
                if(startsWith(value, "set")) {
                    return false;
                }
                if(startsWith(value, "alter")) {
                    return false;
                }
                if(startsWith(value, "add")) {
                    // Strips every "add", not only the leading one, but the result is used only to
                    // read the next word. "add jar /x/a.jar" becomes "jar /x/a.jar", whose first
                    // word "jar" drops the statement.
                    String removeAddStr = value.replace("add", "").trim();
                    if(startsWith(removeAddStr, "jar") || startsWith(removeAddStr, "file")) {
                        return false;
                    }
                }

                if(startsWith(value, "create")) {
                    // "create temporary function f as 'x'" is reduced to "temporary function f as
                    // 'x'" and then to "function f as 'x'", so both tests pass and it is dropped.
                    // "create function f" and "create table t" are kept.
                    String removeCreate = value.replace("create", "").trim();
                    String removeTemporary = removeCreate.replace("temporary", "").trim();
                    if(startsWith(removeCreate, "temporary") && startsWith(removeTemporary, "function")) {
                        return false;
                    }
                }
                return true;
            }).collect(Collectors.toList());
        } catch (Exception e) {
            log.error("sqlFilter execute error,content:{} ", StringUtils.join(sqls, SQL_SPLIT_STRING), e);
            return null;
        }
    }

    /**
     * 为sql脚本增加数据库等信息
     * @param sqls
     * @param contextDb
     * @param fileName
     * @return
     */
    public static List<String> format(List<String> sqls, String contextDb, String fileName) {
        // Null or empty input gives null. Each statement is wrapped by transform with bizTime 0
        // and its own trace id; an empty statement becomes a null element.
        List<String> result = null;
        if(!CollectionUtils.isEmpty(sqls)) {
            result = sqls.stream().map(t -> {
                return SqlPreprocessUtil.transform(t, contextDb, 0L, fileName);
            }).collect(Collectors.toList());
        }
        return result;
    }

    /**
     * 通过Use语句拆分SQL
     * @param sqls 待拆分SQL
     * @param defaultContextDb 默认上下文数据库
     * @return 拆分结果
     */
    public static Map<String, List<String>> splitByDatabase(List<String> sqls, String defaultContextDb) {
        // Statements before any `use` go under defaultContextDb. The `use` statements themselves
        // are not stored, and the LinkedHashMap keeps databases in order of first appearance.
        if(CollectionUtils.isEmpty(sqls)) {
            return null;
        }
        Map<String, List<String>> map = new LinkedHashMap<>();
        String useValue = defaultContextDb;
        for (String sql : sqls) {
            if (StringUtils.isEmpty(sql)) {
                continue;
            }
            // Tabs and newlines are flattened so that "use\nmydb" is still seen with "use" as its
            // first word.
            String tempSql = sql.replace("\n", " ").replace("\t", " ").trim();
            if (startsWith(tempSql, "use")) {
                // 提取use语句中指定的数据库名
                useValue = extractDatabaseFromUse(sql);
            } else {
                // Returning to a database seen earlier appends to its existing list. [use a; q1;
                // use b; q2; use a; q3] gives {a: [q1, q3], b: [q2]}.
                List<String> useSqls = map.get(useValue);
                if (CollectionUtils.isEmpty(useSqls)) {
                    useSqls = new ArrayList<>();
                    map.put(useValue, useSqls);
                }
                useSqls.add(sql);
            }
        }
        return map;
    }

    /**
     * 提取use语句中指定的数据库名
     * @param sql
     * @return
     */
    public static String extractDatabaseFromUse(String sql) {
        // Handles "use" followed directly by a newline: "USE\nmydb" yields "mydb". Lowercasing
        // keeps the length, so substring(3) on the original text lines up.
        if (sql.toLowerCase().startsWith("use\n")) {
            return sql.substring(3).trim();
        }
        // Otherwise the name is whatever follows the first space of the trimmed text. "use mydb"
        // has its space at 3 and yields "mydb". "use\tmydb", with no space, yields null. Quoting
        // such as backticks is kept.
        int index = sql.trim().indexOf(' ') ;
        if (index >=3) {
            return sql.trim().substring(index).trim();
        }
        return null;
    }

    /**
     * SCRIPT脚本检查与修复
     * @param sqlArr
     * @param sqlKeyword
     * @return
     */
    public static  List<String>  checkRepair(String[] sqlArr, String sqlKeyword) {
        // Null or empty input gives an empty list, never null.
        List<String> rightSqls = new ArrayList<String>();
        if (sqlArr == null || sqlArr.length == 0) {
            return rightSqls;
        }

        //sql 合法性判断
        for (int i = 0; i < sqlArr.length; i++) {
            String currentSql = sqlArr[i];

            //空语句不处理
            if (currentSql.trim().length() <= 0 || sqlTrim(currentSql).length() <= 0) {
                continue;
            }

            //第一条语句直接加入
            if (i == 0) {
                rightSqls.add(currentSql.trim());
                continue;
            }

            //语句合法性判断
            if (checkSql(currentSql, sqlKeyword)) {
                // Accepted pieces keep their surrounding whitespace, unlike element 0.
                rightSqls.add(currentSql);
            } else {
                // 不合法的语句与上一条语句合并
                StringBuilder faultSql = new StringBuilder();
                if (!rightSqls.isEmpty() && rightSqls.size() > 0) {
                    faultSql.append(rightSqls.get(rightSqls.size() - 1));
                }
                faultSql.append(SQL_SPLIT_STRING + currentSql);
                fillFaultSql(rightSqls, faultSql.toString());
            }
        }

        return rightSqls;
    }

    /**
     * 填充错误的sql脚本
     * @param rightSqls
     * @param faultSql
     */
    private static void fillFaultSql(List<String> rightSqls, String faultSql) {
        // Swaps the last collected statement for the merged text, which already contains it, so it
        // is not duplicated. Nothing happens when the list is empty.
        if(StringUtils.isEmpty(faultSql)) {
            return;
        }
        if(!CollectionUtils.isEmpty(rightSqls)) {
            rightSqls.remove(rightSqls.size() -1 );
            rightSqls.add(faultSql);
        }
    }

    /**
     * insert语句中给time、date关键字加上反引号
     * @param contents
     * @return
     */
    public static List<String> forcedToReplace(List<String> contents) {
        // Null or empty input is returned as is. Only statements whose first word is insert are
        // changed; the rest are copied unchanged.
        if(CollectionUtils.isEmpty(contents)) {
            return contents;
        }
        List<String> result = new ArrayList<>();
        try{
            for(String content : contents) {
                if (startsWith(content, "insert")) {
                    // These replacements are case-sensitive and need a space or dot on both sides.
                    // " TIME." becomes " `TIME`.", while "t.time," is untouched because a comma
                    // follows, and so is mixed-case "Time".
                    content = content.replace(" TIME.", " `TIME`." ).replace(".TIME ", ".`TIME` ").replace(" TIME ", " `TIME` ");
                    content = content.replace(" DATE.", " `DATE`." ).replace(".DATE ", ".`DATE` ").replace(" DATE ", " `DATE` ");
                    content = content.replace(" time.", " `time`." ).replace(".time ", ".`time` ").replace(" time ", " `time` ");
                    content = content.replace(" date.", " `date`." ).replace(".date ", ".`date` ").replace(" date ", " `DATE` ");
                }
                result.add(content);
            }
        } catch (Exception e) {
            // If a replacement throws, the list returned holds only the contents processed before
            // the failure.
            log.error("forcedToReplace execute error ,content.size:{} ", contents.size(), e);
        }
        return result;
    }


    /**
     * 删除sql语句中的注释部分
     * @param rawSql
     *
     * @return
     */
    public static String removeComment(String rawSql) {
        // Works line by line. Each kept line is trimmed and followed by " \n", so line breaks
        // survive for later line-based steps.
        StringBuilder res = new StringBuilder();

        String linestr;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(rawSql.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));

            boolean isOneSkip = false;
            boolean isDoubleSkip = false;
            while ((linestr = br.readLine()) != null) {
                //跳过处于/*之间的语句，保留*/之后的语句
                if (isOneSkip) {
                    if (!linestr.contains("*/")) {
                        continue;
                    }
                    isOneSkip = false;
                    linestr = linestr.substring(linestr.indexOf("*/") + 2);
                }

                //跳过处于/**之间的语句，保留*/之后的语句
                if (isDoubleSkip) {
                    if (!linestr.contains("*/")) {
                        continue;
                    }
                    isDoubleSkip = false;
                    linestr = linestr.substring(linestr.indexOf("*/") + 2);
                }


                //处理注释和多行注释
                linestr = linestr.trim();
                // "--" counts only at the start of a trimmed line; a trailing "-- x" after code
                // stays in the output.
                if (linestr.startsWith("--")) {
                    continue;
                } else if (linestr.startsWith("/**") && (linestr.endsWith("*/") || !linestr.contains("*/"))) {
                    if (!linestr.endsWith("*/")) {
                        isDoubleSkip = true;
                    }
                    continue;
                } else if (linestr.startsWith("/*") && (linestr.endsWith("*/") || !linestr.contains("*/"))) {
                    if (!linestr.endsWith("*/")) {
                        isOneSkip = true;
                    }
                    continue;
                } else if (linestr.contains("/*")) {
                    // 注释之前的语句保留；注释在本行结束时保留其后的语句，否则跳过之后的行
                    String[] split = linestr.split("/\\*", 2);
                    isOneSkip = !split[1].contains("*/");
                    res.append(split[0]).append(isOneSkip ? "" : split[1].substring(split[1].indexOf("*/") + 2))
                            .append(" \n");
                    continue;
                }
                res.append(linestr).append(" \n");
            }
            br.close();
            return res.toString();
        } catch (Exception e) {
            // Any failure is rethrown unchecked without its cause. Through checkSql it reaches
            // splitSqlScript's catch, which returns null.
            throw new RuntimeException("Failed to remove comment of sql");
        }
    }
    /**
     * 移除hive语句中以\开头的命令，不支持命令放在同一行之后。只能单独换行。
     * @param rawSql
     * @return
     */
    public static String removeCommand(String rawSql) {
        // Every kept line, blank ones included, gets "\n" appended, so non-empty output always
        // ends with a newline.
        StringBuilder res = new StringBuilder();

        String linestr;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(rawSql.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));

            while ((linestr = br.readLine()) != null) {
                // A line counts as a command when its trimmed text starts with a backslash, as in
                // "  \quit". A backslash later in a line does not count.
                if(isCommand(linestr)) {
                    continue;
                }
                res.append(linestr).append("\n");
            }
            br.close();
            return res.toString();
        } catch (Exception e) {
            throw new RuntimeException("Failed to remove Command of sql");
        }
    }

    /**
     * 判断是否为以\开头的hive命令行
     * @param str
     * @return
     */
    private static boolean isCommand(String str) {
        // Blank lines are not commands, so removeCommand keeps them.
        if(StringUtils.isBlank(str)) {
            return false;
        }
        String trimStr = str.trim();
        if(!trimStr.startsWith("\\")) {
            return false;
        }
        return true;
    }

    /**
     * 变量替换
     * @param content
     * @param variateList
     * @param globalVariate
     * @return
     */
    public static String variateReplace(String content, List<String> variateList, Map<String, String> globalVariate, String defaultVariateValue, String filePath) {
        // Each key is the exact matched placeholder text, such as "${dt}", and is looked up
        // verbatim in globalVariate. A value that is missing or empty counts as absent.
        if(CollectionUtils.isEmpty(variateList)) {
            return content;
        }
        String result = content;
        for (String key : variateList) {
            String variateValue = getVariateValue(key, globalVariate);
            // An absent value is logged and then filled: names containing "database", in any case,
            // get a fixed default database name, and all others get defaultVariateValue.
            if(StringUtils.isEmpty(variateValue)) {
                // 变量没有值的日志打印
                variateLog(VARIATE_LOG, filePath, key);
                // database 变量值为空的，替换为默认数据库
                if(key.toLowerCase().contains("database")) {
                    variateValue = "example_default_db";
                } else {
                    variateValue = defaultVariateValue;
                }
            }
            // A value containing "--" gets a newline so the rest of the line is not swallowed as a
            // comment. Putting "1 -- x" into "a=${v} and b=2" gives "a=1 -- x\n and b=2".
            if(variateValue.contains("--")) {
                variateValue = variateValue +"\n";
            }
            // String.replace swaps every occurrence at once, so a duplicate key later in the list
            // finds nothing left to change.
            result = result.replace(key , variateValue);
        }
        return result;
    }

    /**
     * 变量替换
     * @param content
     * @param globalVariate
     * @param filePath
     * @return
     */
    public static String variateReplace(String content, Map<String, String> globalVariate, String regex, String defaultVariateValue, String filePath) {
        // Null or empty content, or any exception, gives null. matcherList compiles the regex
        // case-insensitively.
        if(StringUtils.isEmpty(content)) {
            return null;
        }
        try {
            List<String> variateList = matcherList(content, regex);
            return variateReplace(content, variateList, globalVariate, defaultVariateValue, filePath);
        } catch (Exception e) {
            log.error("variateReplace execute error,content:{},regex:{} ", content, regex, e);
            return null;
        }
    }

    /**
     * 将被引用的变量替换为变量值，
     * @param originContent
     * @param contentList
     * @param variableValue
     * @param regex
     * @param defaultVariateValue
     * @param filename
     * @return
     */
    public static String variableOfVariablesReplace(String originContent, List<String> contentList, Map<String, String> variableValue, String regex, String defaultVariateValue, String filename) {
        // Only placeholders that appear inside set statements are substituted, but throughout
        // originContent. With ["set a=${dt}", "select ${b}"], only ${dt} is replaced and ${b} is
        // left. Returns null for an empty list, and originContent when there are no set statements
        // or on error.
        if(CollectionUtils.isEmpty(contentList)) {
            return null;
        }
        try{
            // 过滤set语句,也就是定义变量的语句
            List<String> setSqls = contentList.stream().filter(t -> {
                String value = sqlTrim(t);
                if(startsWith(value, "set")) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            // sql脚本中没有定义变量的 set sql语句
            if(CollectionUtils.isEmpty(setSqls)) {
                return originContent;
            }
            // 匹配变量
            String setContent = StringUtils.join(setSqls, ";");
            List<String> placeholderList = matcherList(setContent, regex);
            // 变量替换
            return variateReplace(originContent, placeholderList, variableValue, defaultVariateValue, filename);
        } catch (Exception e) {
            log.error("variableOfVariablesReplace execute error,content:{} ", originContent, e);
            return originContent;
        }
    }

    /**
     * 变量替换
     * @param content
     * @param sqlList
     * @return
     */
    public static String setVariateReplace(String content, List<String> sqlList) {
        // Resolves ${...} references from the script's own set statements. References with no
        // matching definition are left as they are, unlike variateReplace, which fills in
        // defaults.
        try{
            if(StringUtils.isEmpty(content)) {
                return content;
            }
            String result = content;
            // The placeholder pattern runs from "${" to the first "}", taking a following "=" as
            // well. "x=${dt} and" yields "${dt}".
            List<String> variateList = matcherList(result, VARIATE_PLACEHOLDER_REGEX);

            // 如果没有占位符写为${}的变量，就不需要定义了。
            if(CollectionUtils.isEmpty(variateList)) {
                return content;
            }

            // 过滤set语句,也就是定义变量的语句
            List<String> sqls = sqlList.stream().filter(t -> {
                String value = sqlTrim(t);
                if(startsWith(value, "set")) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            // 生成 key1= value1 这种形式
            Map<String, String>  variates = new HashMap<String, String>();
            for(String setSql : sqls) {
                // The filter guarantees "set" as the first word, so dropping three characters
                // removes it. "set hivevar:dt = 1" leaves "hivevar:dt = 1": the "=" is at 11, the
                // key is "hivevar:dt " and the value is " 1", neither trimmed.
                String removeSet = setSql.trim().substring(3).trim();
                int splitIndex = removeSet.indexOf("=");
                // Skips set statements with no "=" or with "=" first, such as "set -v".
                if(splitIndex <= 0) {
                    continue;
                }
                String key = removeSet.substring(0, splitIndex);
                String value = removeSet.substring(splitIndex + 1);
                if (!StringUtils.isEmpty(key)){
                    // A later set of the same key overwrites an earlier one, so the last
                    // definition wins.
                    variates.put(key, value);
                }
            }

            // 用变量的值去替换变量字符串
            for(String key : variateList) {
                // The key is matched loosely by getVariateDimValue, which ignores case, spaces and
                // hiveconf:/hivevar: prefixes.
                String variateValue = getVariateDimValue(key, variates);
                if(!StringUtils.isEmpty(variateValue)) {
                    if(variateValue.contains("--")) {
                        variateValue = variateValue +"\n";
                    }
                    result = result.replace(key , variateValue);
                }
            }
            return result;
        } catch (Exception e) {
            log.error("setVariateReplace execute error,content:{} ", content, e);
            return null;
        }
    }

    /**
     * 如果变量没有值的话，记录日志
     * @param variateName
     */
    public static void variateLog(Logger log, String filename, String variateName) {
        // Logs at error level to the logger passed in. Names containing "database" and all other
        // names are logged with different messages; names containing "date" or "time" are not
        // logged.
        try{
            String varName = variateName.trim().toLowerCase();
            if(varName.contains("database")) {
                log.error("database variate ,  {} : {}", filename, variateName);
            } else if(varName.contains("date") || varName.contains("time")) {
                // 日期相关的变量不记录日志
            } else {
                log.error("not date variate ,  {} : {}", filename, variateName);
            }
        } catch (Exception e) {
            log.error("variateLog error; fileanme:{} ,variateName:{}", filename, variateName, e);
        }
    }


    /**
     * sql时是否为ddl
     * @param sql
     * @return
     */
    public static boolean isDdl(String sql) {
        // True only when the first word is create, alter or drop. "CREATE\nTABLE t" is true;
        // "truncate table t" and empty input are false.
        if(StringUtils.isEmpty(sql)) {
            return false;
        }

        try {
            // 不区分大小写，去掉空格和换行
            String content = sqlTrim(sql);
            if(startsWith(content, "create")) {
                return true;
            }
            if(startsWith(content, "alter")) {
                return true;
            }
            if(startsWith(content, "drop")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            log.warn("check is dll error, content:{}", sql);
            return false;
        }
    }

    /**
     * 将换行和制表符替换为空格，去掉首尾空白并转为小写
     * @param content
     * @return
     */
    public static String sqlTrim(String content) {
        // Null or empty input is returned unchanged. Within this class the lowercase result is
        // used only for keyword tests, never as output SQL.
        if(StringUtils.isEmpty(content)) {
            return content;
        }
        return content.replace("\n", " ")
                .replace("\t", " ").trim().toLowerCase();
    }

    /**
     * 检查是否存在为解析的变量。
     * @param filename
     * @param content
     * @param dateVariate
     * @param regex
     * @return true 表示都被解析
     */
    public static boolean checkVariate(String filename, String content, Map<String, String> dateVariate, String regex) {
        // Joins all regex matches into one string, removes every dateVariate key from it, and
        // treats anything left as unresolved. Matches "${dt}${x}" with keys {"${dt}"} leave
        // "${x}", which is logged, and false is returned.
        boolean flag = true;
        if(StringUtils.isEmpty(content)) {
            return flag;
        }
        // This matcher compiles the regex case-sensitively, unlike matcherList.
        String result = matcher(content, regex);
        if(StringUtils.isEmpty(result)) {
            return flag;
        }
        if(dateVariate != null && dateVariate.size() > 0) {
            Set<String> keys = dateVariate.keySet();
            for(String key : keys) {
                result = result.replace(key, "");
            }
        }

        if(result != null && result.trim().length() > 0) {
            flag = false;
            LoggerUtil.error(CHECKE_VARIATE_LOG, "{},{}", new Object[]{filename, result});
        }
        return flag;
    }

    /**
     * 获取具体的变量值
     * @param key
     * @param variates
     * @return
     */
    private static  String getVariateValue(String key, Map<String, String> variates) {
        // Exact lookup; an empty stored value counts as absent, so null comes back.
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        if (variates != null && !StringUtils.isEmpty(variates.get(key))) {
            return variates.get(key);
        }

        return null;
    }

    /**
     * 获取具体的变量值, 支持去掉空格后变量与value是否相等
     * @param key
     * @param variates
     * @return
     */
    private static  String getVariateDimValue(String key, Map<String, String> variates) {
        // Tries four ever-looser comparisons against each definition key, ignoring case. For
        // example, reference "${hiveconf:dt}" and definition "dt " fail the first two and match
        // once "hiveconf:" is dropped. "${dt}" matches definition "hivevar:dt" once "hivevar:" is
        // dropped.
        if (StringUtils.isEmpty(key)) {
            return null;
        }

        if (variates == null) {
            return null;
        }

        // The map is a HashMap built from the set statements, so if several keys would match,
        // which one wins is not fixed.
        for(String k : variates.keySet()) {
            String varDefKey = k.trim();
            // Every "${" and "}" is removed, leaving the bare name, such as "dt" from "${dt}".
            String varQuoteKey = key.replace("${", "").replace("}", "").trim();
            if (varQuoteKey.equalsIgnoreCase(varDefKey)) {
                return variates.get(k);
            }
            varDefKey = varDefKey.replace(" ", "");
            varQuoteKey = varQuoteKey.replace(" ", "");
            if (varQuoteKey.equalsIgnoreCase(varDefKey)) {
                return variates.get(k);
            }
            varQuoteKey = varQuoteKey.replace("hiveconf:", "").trim();
            if (varQuoteKey.equalsIgnoreCase(varDefKey)) {
                return variates.get(k);
            }
            varDefKey = varDefKey.replace("hivevar:", "").trim();
            if (varQuoteKey.equalsIgnoreCase(varDefKey)) {
                return variates.get(k);
            }

        }

        return null;
    }



    /**
     * 获取变量正则式结果。这里取的是变量名称，即${yyyyMMdd}
     * @param content
     * @param regex
     * @return
     */
    public static String matcher(String content, String regex) {
        // Concatenates every match with no separator, giving "" when nothing matches. The pattern
        // is compiled on every call.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        StringBuilder strs = new StringBuilder();
        while (matcher.find()) {
           strs.append(matcher.group());
        }
        return strs.toString();
    }

    /**
     * 获取变量正则式结果。这里取的是变量名称，即${yyyyMMdd}
     * @param content
     * @param regex
     * @return
     */
    public static List<String> matcherList(String content, String regex) {
        // Null or empty content, or an invalid regex, gives null; otherwise the list holds each
        // match in order.
        try{
            if(StringUtils.isEmpty(content)) {
                return null;
            }
            // Case-insensitive, so a macro pattern built with a lowercase name also finds calls
            // written in upper case.
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(content);
            List<String> list = new ArrayList<String>();
            while (matcher.find()) {
                list.add(matcher.group());
            }
            return list;
        } catch (Exception e) {
            log.error("matcher execute error, regex:{},content:{} ", regex, content, e);
            return null;
        }
    }

    /**
     * 返回匹配结果数量
     * @param content
     * @param regex
     * @param containsStr
     * @return
     */
    public static int matcher(String content, String regex, String containsStr){
        // Returns how many non-overlapping matches regex has in content. Content "a;b;c" with
        // regex ";" gives 2.
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(content);
        int count = 0;
        while (m.find()) {
            count++;
        }
        return count;
    }

    /**
     *
     * @param content
     * @param contextDb
     * @param bizTime
     * @param fileName
     * @return
     */
    public static String transform(String content, String contextDb, Long bizTime, String fileName) {
        // Null or empty content gives null. Each call adds a new random traceId, so the same input
        // never yields identical JSON.
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        JSONObject jsonObject = JSON.parseObject("{}");
        jsonObject.put("sqlScript", content);
        jsonObject.put("contextDb", contextDb);
        jsonObject.put("bizTime", bizTime == null ? 0L : bizTime);
        jsonObject.put("traceId", UUID.randomUUID());
        jsonObject.put("describe", fileName);
        return jsonObject.toJSONString();
    }

    /**
     * 从文件路径中提取数据库名
     * @param path 文件路径
     * @param position 获取第几个
     * @return
     */
    public static String extractDatabaseNameByPath(String path, Integer position) {
        // position counts from the end, with 1 (also the null default) meaning the last segment.
        // For "/data/sales/ods/job.sql" with position 2, the segments are ["", "data", "sales",
        // "ods", "job.sql"] and the result is "ods".
        String[] values = path.split("/");
        int length = values.length;
        position = position == null ? 1 : position;
        // "/" splits into no segments and gives "". A position past the segment count falls back
        // to the last segment.
        if (length > 0) {
            if (position <= values.length) {
                return values[length - position];
            }
            return values[length - 1];
        }
        return "";
    }

    /**
     * 从文件名称中提取数据库名
     */
    public static String extractDatabaseNameByFileName(String content,String regex) {
        // Returns every match of regex in content joined together, or "" on error. Regex "^[a-z]+"
        // on "ods_x.sql" gives "ods".
        try{
            return matcher(content, regex);
        } catch (Exception e) {
            log.error("extractDatabaseName error :filename:{},regex:{}" , content, regex);
            return "";
        }
    }

    /**
     * 宏变量替换
     * @param sqlList
     * @return
     */
    public static String macroReplace(List<String> sqlList) {
        // Macro definitions are kept out of the output; the remaining statements are joined with
        // ";" and their calls expanded. Returns null for empty input or on failure, and "" when
        // every statement is a macro definition.
        if(CollectionUtils.isEmpty(sqlList)) {
            return null;
        }
        try {
            List<String> macroSqlList = extractMacroSql(sqlList);
            List<String> noMacroSqlList = extractNoMacroSql(sqlList);
            Map<String, Macro> macroMap = extractMacro(macroSqlList);
            return macroReplace(noMacroSqlList, macroMap);
        } catch (Exception e) {
            log.error("macroReplace error : content:{}", StringUtils.join(sqlList, SQL_SPLIT_STRING), e);
            return null;
        }
    }

    /**
     * 宏变量替换
     * @param noMacroSqlList
     * @param macroMap
     * @return
     */
    private static String macroReplace(List<String> noMacroSqlList, Map<String, Macro> macroMap) {
        if(CollectionUtils.isEmpty(noMacroSqlList)) {
            return "";
        }
        // Statements are joined with ";" and no trailing separator.
        String result = StringUtils.join(noMacroSqlList, SQL_SPLIT_STRING);
        if(macroMap == null || macroMap.size() == 0) {
            return result;
        }

        long startTimestamp = System.currentTimeMillis();
        int executions = 0;
        // Keys arrive in descending order, so "fmt_day" is handled before "fmt".
        for(String key : macroMap.keySet()) {
            // The key is put into the pattern as regex text, and a match runs from the name to the
            // first ")". "fmt(a, b)" matches whole, but nested parentheses cut the match short.
            // The remaining REPLACE alternative also matches replace(...) calls.
            List<String> placeholders = matcherList(result, MACRO_VARIATE_REGEX.replace("replace",key));
            if(CollectionUtils.isEmpty(placeholders)) {
                continue;
            }
            String macroName = null;
            for(String placeholder : placeholders) {
                macroName = MacroUtils.extractName(placeholder).trim();
                // 匹配macro名称
                if(macroName.equalsIgnoreCase(key.trim())) {
                    String value = macroReplace(placeholder, macroMap.get(key));
                    // Replaces every identical call text at once; the counter counts matched
                    // placeholders, not distinct texts.
                    result = result.replace(placeholder, value);
                    executions ++;
                }
            }
        }
        long endTimestamp = System.currentTimeMillis();
        log.debug(String.format("MacroReplace executes %s times, cost %s millis",
                executions, endTimestamp - startTimestamp));

        return result;
    }

    /**
     * 使用参数替换macro中的变量
     * @param macroCallStr
     * @param macro
     * @return
     */
    private static String macroReplace(String macroCallStr, Macro macro) {
        // The lookbehind needs a bounded length, which the {0,10} whitespace limit provides. It
        // captures the argument text between the name's "(" and the next ")".
        List<String>  parameter = matcherList(macroCallStr, MACRO_VARIATE_PARAMETER_REGEX.replaceAll("replace", macro.getName()));
        try {
            // 参数匹配结果不唯一时不替换
            if(!CollectionUtils.isEmpty(parameter) && parameter.size() != 1) {
                return macroCallStr;
            }
            // Arguments are split on commas and not trimmed, so "a, b" gives ["a", " b"]. The list
            // goes to the macro's getBody, whose result replaces the call.
            String[] params = parameter.get(0).replace(")", "").split(",");
            return macro.getBody(Arrays.asList(params));
        } catch (Exception e) {
            log.error("macroReplace errir ; macroCallStr: {},macro :{}",macroCallStr, macro, e.fillInStackTrace());
            return macroCallStr;
        }
    }

    /**
     * 抽取macro相关的sql语句
     * @param sqlList
     * @return
     */
    private static List<String> extractMacroSql(List<String> sqlList) {
        // Null or empty input gives null. Keeps statements that start with create and whose next
        // word, after "temporary" is removed, is macro. Both "create macro m(x int) x+1" and
        // "create temporary macro ..." qualify.
        if(CollectionUtils.isEmpty(sqlList)) {
            return null;
        }
        return sqlList.stream().filter(t -> {
            String value = sqlTrim(t);
            if(startsWith(value, "create")) {
                String removeCreate = value.replace("create","").trim();
                String removeTemporary = removeCreate.replace("temporary", "").trim();
                if(startsWith(removeTemporary, "macro")) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
    }

    /**
     * 抽取非macro相关的sql语句
     * @param sqlList
     * @return
     */
    private static List<String> extractNoMacroSql(List<String> sqlList) {
        // Uses the same test as extractMacroSql inverted, so each statement lands in exactly one
        // of the two lists.
        if(CollectionUtils.isEmpty(sqlList)) {
            return null;
        }
        return sqlList.stream().filter(t -> {
            String value = sqlTrim(t);
            if(startsWith(value, "create")) {
                String removeCreate = value.replace("create","").trim();
                String removeTemporary = removeCreate.replace("temporary", "").trim();
                if(startsWith(removeTemporary, "macro")) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * 宏列表按名称倒序排列，使同前缀的宏中名称较长的排在前面。
     * @param sqlList
     * @return
     */
    public static Map<String, Macro> extractMacro(List<String> sqlList) {
        // Null or empty input gives null. Names are compared case-sensitively, so "Fmt" and "fmt"
        // are separate entries.
        if(CollectionUtils.isEmpty(sqlList)) {
            return null;
        }
        Map<String, Macro> macroMap = new TreeMap<String, Macro>(new Comparator<String>() {
            @Override
            public int compare(String v1, String v2) {
                return v2.compareTo(v1);
            }
        });
        for(String sql : sqlList) {
            // A null result from MacroUtils.macroConvert is logged at warn and the statement
            // skipped.
            Macro macro = MacroUtils.macroConvert(sql);
            if(macro != null) {
                // A second definition with the same name replaces the first.
                macroMap.put(macro.getName(), macro);
            } else {
                log.warn("extractMacro warn , sql:{} ", sql);
            }
        }
        return macroMap;
    }

    /**
     * 去除空格后的md5值
     * @param sql
     * @return
     */
    public static String getSqueezeSqlFinger(String sql) {
        // All whitespace is removed, including inside literals, so statements that differ only in
        // layout share a fingerprint. "select a\nfrom t" and "select a from t" both become
        // "selectafromt" before hashing with Md5Utils.md5.
        String squeezeSql = sql.replaceAll("\\s+", "");
        System.out.println(squeezeSql);
        return Md5Utils.md5(squeezeSql);
    }

    /**
     * Fingerprints a sample multi-line insert-select statement.
     */
    public static void main(String[] args) {
        String sql = "insert into stg_view.latiao_table_MMDD\n" +
                "(\n" +
                "   c1\n" +
                "   ,c2\n" +
                "   ,c3\n" +
                "   ,c4\n" +
                "   ,c5\n" +
                ")\n" +
                "select \n" +
                "   c1\n" +
                "   ,c2\n" +
                "   ,c3\n" +
                "   ,c4\n" +
                "   ,c5\n" +
                "from latiao_VT_T83_PL_CUST_INFO";
        // Prints two lines: the whitespace-free text printed inside getSqueezeSqlFinger, then the
        // fingerprint.
        System.out.println(getSqueezeSqlFinger(sql));
    }
}
