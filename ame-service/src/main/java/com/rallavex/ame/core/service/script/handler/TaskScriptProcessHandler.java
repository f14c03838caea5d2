/*
 * Turns a task's scripts into individual SQL statements and hands the collected result to a sink
 * chosen by type. process walks each script and handles it by dialect. Gauss text goes through
 * PostgreSQL comment trimming, global variable substitution, splitting and handling by script
 * type. Every other dialect goes through the Hive chain of comment trimming, macro and variable
 * expansion, splitting and filtering. For task scripts, SET and SELECT statements become a
 * variable map instead of being kept, while DDL and view scripts in temporary schemas get a
 * trailing month-day table suffix rewritten to a fixed placeholder.
 */
package com.rallavex.ame.core.service.script.handler;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.CommandParserUtils;
import com.rallavex.ame.common.util.utils.SqlPreprocessUtil;
import com.rallavex.ame.common.util.utils.SqlVariableUtils;
import com.rallavex.ame.core.service.cache.CacheRedisManager;
import com.rallavex.ame.core.service.model.message.SqlNode;
import com.rallavex.ame.core.service.model.script.ScriptContext;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.model.script.SinkTypeEnum;
import com.rallavex.ame.core.service.model.script.SqlScript;
import com.rallavex.ame.core.service.model.script.TaskScriptStatusEnum;
import com.rallavex.ame.core.service.script.sink.ScriptSink;
import com.rallavex.ame.core.service.script.sink.ScriptSinkFactory;
import com.rallavex.bigmeta.MessageParser;
import com.rallavex.bigmeta.common.spliter.SplitSqlUtil;
import com.rallavex.bigmeta.parse.ast.common.MultiplePartName;
import com.rallavex.bigmeta.parse.build.context.SnoopContext;
import com.rallavex.bigmeta.parse.enums.SqlDialect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * description:
 * 1. 处理脚本（变量替换、删除注释、拆分出多条完整的sql）；
 * 2. 脚本处理完成后，将sql语句发送到指定队列中。
 */
@Component
public class TaskScriptProcessHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskScriptProcessHandler.class);

    @Resource
    private CacheRedisManager cacheRedisManager;

    /**
     * Resolved per call in process from the SinkTypeEnum argument; the returned sink receives the
     * whole context once all scripts are handled.
     */
    @Resource
    private ScriptSinkFactory scriptSinkFactory;

    /**
     * No default follows the placeholder name, so the property must be supplied.
     */
    @Value("${sql.keywords}")
    private String sqlKeywords;

    /**
     * Falls back to 1970-01-01 when the property is absent.
     */
    @Value("${sql.variable.defaultVariateValue:1970-01-01}")
    private String defaultVariateValue;

    /**
     * Falls back to HIVE when the property is absent.
     */
    @Value("${ingestion.sqlGrammarType:HIVE}")
    private String sqlType;

    private static final String GaussType = "Gauss";

    /**
     * Deleted task scripts skip all processing: each raw script becomes one node with its own
     * dialect, and the sink is called even if that list is empty. For other statuses, nodes are
     * appended in script order and then statement order, and the sink is skipped when no node
     * exists at all. Every script's dialect must be non-null because its name is read for each
     * node.
     */
    public void process(ScriptContext scriptContext, SinkTypeEnum sinkTypeEnum) {
        LoggerUtil.info(LOGGER, "process script, scriptContext:{}", JSON.toJSONString(scriptContext));
        Long start = System.currentTimeMillis();

        ScriptTypeEnum scriptTypeEnum = scriptContext.getScriptType();
        List<SqlScript> sqlScripts = scriptContext.getTaskScript().getScriptContent();
        TaskScriptStatusEnum taskScriptStatusEnum = scriptContext.getTaskScript().getTaskStatus();
        String defaultDatabase = scriptContext.getTaskScript().getContextDb();
        Map<String, String> globalVariables = scriptContext.getGlobalVariables();

        if (TaskScriptStatusEnum.DELETE.equals(taskScriptStatusEnum)) {
            for (SqlScript sqlScript : sqlScripts) {
                String content = sqlScript.getScript();
                SqlDialect sqlDialect = sqlScript.getSqlDialect();
                scriptContext.addSqlNode(SqlNode.builder().sqlDialect(sqlDialect.name()).sql(content).build());
            }
        } else {
            for (SqlScript sqlScript : sqlScripts) {
                String content = sqlScript.getScript();
                SqlDialect sqlDialect = sqlScript.getSqlDialect();
                SqlSequentialResult sqlSequentialResult = null;
                // Only Gauss scripts are handled by script type; all other dialects share the Hive
                // chain whatever the type.
                if (SqlDialect.GAUSS == sqlDialect) {
                    // 处理 gauss 脚本，返回 sql 列表和其中的变量信息
                    sqlSequentialResult = processGaussScriptToSql(content, defaultDatabase, scriptTypeEnum, globalVariables);
                } else {
                    // 处理 hive 脚本，返回 sql 列表和其中的变量信息
                    sqlSequentialResult = processHiveScriptToSql(content, defaultDatabase, sqlDialect, globalVariables);
                }

                // A null result comes from an empty Hive script, which adds neither nodes nor
                // variables. Variables are merged only when at least one statement survives, so a
                // TASK script made only of SET or SELECT statements contributes no variables.
                if (!Objects.isNull(sqlSequentialResult) && !CollectionUtils.isEmpty(sqlSequentialResult.getSqls())) {
                    // 将当前脚本中的 sql 依次放到 scriptContext 中，set 变量单独放
                    for (String sql : sqlSequentialResult.getSqls()) {
                        scriptContext.addSqlNode(SqlNode.builder().sqlDialect(sqlDialect.name()).sql(sql).build());
                    }
                    scriptContext.putAllVariables(sqlSequentialResult.getVariables());
                }
            }
            // Returning here keeps the sink from being called with nothing to send.
            if (CollectionUtils.isEmpty(scriptContext.getSqlNodes())) {
                LoggerUtil.warn(LOGGER, "process script finished, sqlNodes is null, cost:{}, scriptContext:{}",
                        System.currentTimeMillis() - start, JSON.toJSONString(scriptContext));
                return;
            }
        }
        // 聚合完成之后，sql语句指定的sink，将sql语句发送到指定队列
        ScriptSink scriptSink = scriptSinkFactory.getScriptSink(sinkTypeEnum);
        scriptSink.sink(scriptContext);
        LoggerUtil.info(LOGGER, "process script finished, cost:{}", System.currentTimeMillis() - start);
    }

    /**
     * 处理Gauss脚本（按 postgresql 方言）：
     * 1. 删除注释和命令，进行变量预处理
     * 2. 拆分 sql，并按脚本类型分别处理
     *
     * @param content              脚本内容
     * @param defaultDatabase      脚本执行时默认的数据库
     * @param scriptTypeEnum       脚本类型
     * @param globalVariables
     * @return
     */
    public SqlSequentialResult processGaussScriptToSql(String content, String defaultDatabase, ScriptTypeEnum scriptTypeEnum,
                                                       Map<String, String> globalVariables) {
        List<String> sqls = null;

        // Comments are removed first, so text inside comments does not reach variable substitution
        // or splitting.
        String result = SplitSqlUtil.trimComment(content, SqlDialect.POSTGRESQL);
        result = SqlPreprocessUtil.removeCommand(result);

        // Substitution runs only when global variables exist; otherwise placeholders stay in the
        // text as written.
        if (Objects.nonNull(globalVariables) && !globalVariables.isEmpty()) {
            // 变量预处理
            Map<String, String> variableValue = SqlVariableUtils.translateVarKey(globalVariables);
            result = SqlVariableUtils.replaceVariables(result, variableValue);
        }
        sqls = SplitSqlUtil.splitStatement(result, SqlDialect.POSTGRESQL);


        SqlSequentialResult sqlSequentialResult = null;
        // TASK scripts yield statements plus a variable map; DDL and VIEW scripts rewrite
        // temporary-table names; anything else, such as functions, keeps the split statements
        // untouched. In all three non-TASK branches variables stays null.
        if (ScriptTypeEnum.TASK.equals(scriptTypeEnum)) {

            // 1. 分开处理set和select；其结果作为变量传递，其他语句放在sql中
            sqlSequentialResult = processSqlBySequential(sqls);

        } else if (ScriptTypeEnum.DDL.equals(scriptTypeEnum)) {
            // 1.处理ddl脚本中的临时表
            sqlSequentialResult = new SqlSequentialResult();
            //查看sql是否是带有临时表的，如果是则替换表名
            sqls = processDdlSqls(sqls);
            sqlSequentialResult.setSqls(sqls);

        } else if (ScriptTypeEnum.VIEW.equals(scriptTypeEnum)) {
            sqlSequentialResult = new SqlSequentialResult();
            sqls = processViewSqls(sqls);
            sqlSequentialResult.setSqls(sqls);
        }else {
            sqlSequentialResult = new SqlSequentialResult();
            // function 等都直接执行
            sqlSequentialResult.setSqls(sqls);
        }

        return sqlSequentialResult;
    }

    /**
     * 处理sql，区分执行过程中需要保存的变量
     *
     * @param sqls
     * @return
     */
    private SqlSequentialResult processSqlBySequential(List<String> sqls) {

        SqlSequentialResult sqlSequentialResult = new SqlSequentialResult();
        // 变量放这里复制，在后续的sql中使用，暂时不执行set和select，其他类型直接放在sqls中
        Map<String, String> selectVariables = new HashMap<>(1);
        // 存放处理后的sql
        List<String> processSqls = new ArrayList<>(sqls.size());

        // Statements are handled strictly in order, because a later statement may only parse once
        // its ${...} placeholders are filled from variables collected by earlier SET or SELECT
        // statements. When parsing throws and some variables are known, placeholders are
        // substituted and parsing is retried once. Example: after select 'ODS_A' as v_src_db, a
        // failing insert into ${v_src_db}.t is retried as insert into ODS_A.t and kept in that
        // substituted form.
        for (String sql : sqls) {
            if (isInvalidSql(sql)) continue;
            try {
                List<SnoopContext> snoopContexts = MessageParser.snoopSqls(Arrays.asList(sql), SqlDialect.POSTGRESQL, false);

                // No parse result means the statement is kept verbatim and adds no variables.
                if (CollectionUtils.isEmpty(snoopContexts)) {
                    processSqls.add(sql);
                    continue;
                }
                SnoopContext snoopContext = snoopContexts.get(0);
                processSnoopContext(selectVariables, processSqls, sql, snoopContext);
            } catch (Exception e) {
                if (selectVariables.size() > 0) {
                    String newSql = variableReplace(sql, selectVariables);
                    try {
                        List<SnoopContext> snoopContexts = MessageParser.snoopSqls(Arrays.asList(newSql), SqlDialect.POSTGRESQL, false);
                        if (CollectionUtils.isNotEmpty(snoopContexts)) {
                            SnoopContext snoopContext = snoopContexts.get(0);
                            processSnoopContext(selectVariables, processSqls, newSql, snoopContext);
                        }else {
                            processSqls.add(newSql);
                        }
                    } catch (Exception e1) {
                        // When the retry also fails, the original unsubstituted text is kept, not
                        // newSql.
                        processSqls.add(sql);
                        LoggerUtil.error(LOGGER, e1, "twice snoopSqls Exception! sql:{};\nselectVariables:{};\nnewSql:{}",
                                sql,JSON.toJSONString(selectVariables), newSql);
                    }

                } else {
                    // With no collected variables there is nothing to substitute, so the statement
                    // is kept as written.
                    processSqls.add(sql);
                    LoggerUtil.error(LOGGER, e, "snoopSqls Exception! sql:{};", sql);
                }
            }
        }
        sqlSequentialResult.setSqls(processSqls);
        sqlSequentialResult.setVariables(selectVariables);
        return sqlSequentialResult;
    }


    /**
     * 无效sql判断
     *
     * @param sql
     * @return
     */
    private boolean isInvalidSql(String sql) {
        // Null or empty input is dropped. BEGIN and END are compared against the untrimmed text
        // ignoring case, so only a statement that is exactly that word is dropped; analyze is
        // matched as a prefix after trimming and lower-casing.
        if (StringUtils.isEmpty(sql)) return true;
        String lowerSql = sql.trim().toLowerCase();
        // begin 和 end 不执行，在事务中直接执行sql即可
        if ("BEGIN".equalsIgnoreCase(sql) || "END".equalsIgnoreCase(sql) || lowerSql.startsWith("analyze")) {
            return true;
        }
        return false;
    }


    /**
     * 处理ddl sql中的临时表，然后执行操作
     *
     * @param sqls
     * @return
     */
    private List<String> processDdlSqls(List<String> sqls) {
        // 存放处理后的sql
        List<String> processSqls = new ArrayList<>(sqls.size());
        // 当前处于临时表schema;为true时匹配create table语句
        boolean isTempSchema = false;
        // 用于存放替换后的tableName
        String replaceTableName = null;
        // 用于存放替换前的tableName
        String oldTableName = null;
        // The three locals carry state across statements. A SET search_path decides whether
        // following CREATE TABLE statements are renamed, and the last rename is reapplied to later
        // statements the parser returns nothing for. This state lasts until another search_path
        // SET or rename changes it.
        for (String sql : sqls) {
            try {
                List<SnoopContext> snoopContexts = MessageParser.snoopSqls(Arrays.asList(sql), SqlDialect.POSTGRESQL, false);
                if (CollectionUtils.isEmpty(snoopContexts)) {
                    String newSql = sql;
                    // Only statements without a parse result get the remembered rename. replaceAll
                    // treats oldTableName as a regular expression and replaces every occurrence in
                    // the text.
                    if (isTempSchema && StringUtils.isNotBlank(replaceTableName)) {
                        newSql = sql.replaceAll(oldTableName, replaceTableName);
                    }
                    processSqls.add(newSql);
                    continue;
                }
                SnoopContext snoopContext = snoopContexts.get(0);
                switch (snoopContext.getSqlType()) {
                    case SET:
                        //更改临时表schema标志位
                        processSqls.add(sql);
                        // SET statements are always kept; only the search_path value matters.
                        // Since matchSchema checks just its start, a value listing several schemas
                        // is judged by the first.
                        if (Objects.isNull(snoopContext.getSetVariables())) {
                            break;
                        }
                        for (Map.Entry<String, String> entry : snoopContext.getSetVariables().entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if ("search_path".equalsIgnoreCase(key)) {
                                isTempSchema = matchSchema(value);
                            }
                        }
                        break;
                    case CREATE_TABLE:
                        String newSql = sql;
                        //临时表schema，则匹配表名
                        if (isTempSchema) {
                            // Example in a temporary schema: ORDERS0315 becomes ORDERSMMDD and
                            // ORDERS0315_7 becomes ORDERSMMDD_SEQ. At most one pattern changes a
                            // name, since the MMDD replacement leaves no trailing digits for the
                            // sequence pattern.
                            String tableName = snoopContext.getOutputNames().get(0).toString();
                            //将表名末尾的日期后缀替换为 MMDD 或 MMDD_SEQ
                            String newTableName = replaceTableName(tableName, MMDD_SUFFIX, MMDD_STR);
                            newTableName = replaceTableName(newTableName, MMDD_SEQ_SUFFIX, MMDD_SEQ_STR);
                            //表名没有发生变化，说明不需要替换
                            if (!tableName.equals(newTableName)) {
                                replaceTableName = newTableName;
                                oldTableName = tableName;
                                // The rename is recorded only when the name actually changed, so a
                                // CREATE TABLE without a date suffix leaves the previous rename in
                                // place for later unparsed statements.
                                newSql = sql.replaceAll(tableName, newTableName);
                            }
                        }
                        processSqls.add(newSql);
                        break;
                    default:
                        processSqls.add(sql);
                        break;
                }
            } catch (Exception e) {
                // A statement that fails to parse is kept unchanged and does not alter the schema
                // or rename state.
                LoggerUtil.error(LOGGER, e, "snoopSqls Exception! sql:{};", sql);
                processSqls.add(sql);
            }
        }
        return processSqls;
    }

    /**
     * Only CREATE VIEW AS SELECT statements are rewritten; every other statement, unparsed or
     * failing, is kept as written. Unlike the DDL path, no state passes between statements, and
     * the schema is read from each two-part name, so one-part names are never renamed.
     */
    private List<String> processViewSqls(List<String> sqls) {
        // 存放处理后的sql
        List<String> processSqls = new ArrayList<>(sqls.size());
        for (String sql : sqls) {
            try {
                List<SnoopContext> snoopContexts = MessageParser.snoopSqls(Arrays.asList(sql), SqlDialect.POSTGRESQL, false);
                if (CollectionUtils.isEmpty(snoopContexts)) {
                    processSqls.add(sql);
                    continue;
                }
                SnoopContext snoopContext = snoopContexts.get(0);
                switch (snoopContext.getSqlType()) {
                    case CREATE_VIEW_AS_SELECT:
                        String newSql = sql;
                        MultiplePartName outputName = snoopContext.getOutputNames().get(0);
                        // 替换视图名称
                        if (outputName.size() == 2) {
                            // The view name and each source name are renamed independently by
                            // separate replaceAll calls over the whole text. Example: view
                            // STG_X.V0315 over STG_X.T0315_2 becomes STG_X.VMMDD over
                            // STG_X.TMMDD_SEQ, while ODS.T0315 stays because ODS has no
                            // temporary-schema prefix.
                            newSql = replaceTableName(outputName.getFirstPart(), outputName.getLastPart(), newSql);
                        }
                        // 替换源表名
                        for (MultiplePartName inputMultiplePartName : snoopContext.getInputNames()) {
                            if (inputMultiplePartName.size() == 2) {
                                newSql = replaceTableName(inputMultiplePartName.getFirstPart(), inputMultiplePartName.getLastPart(), newSql);
                            }
                        }
                        processSqls.add(newSql);
                        break;
                    default:
                        processSqls.add(sql);
                        break;
                }
            } catch (Exception e) {
                LoggerUtil.error(LOGGER, e, "snoopSqls Exception! sql:{};", sql);
                processSqls.add(sql);
            }
        }
        return processSqls;
    }

    /**
     * 如果 schemaName 是临时表schema，则替换表名
     * @param schemaName
     * @param tableName
     * @param sql
     * @return
     */
    private String replaceTableName(String schemaName, String tableName, String sql) {
        // Applies the schema check and both suffix patterns together, returning sql untouched when
        // the schema is not temporary or the name has no date suffix.
        String newSql = sql;
        if (matchSchema(schemaName)) {
            String newTableName = replaceTableName(tableName, MMDD_SUFFIX, MMDD_STR);
            newTableName = replaceTableName(newTableName, MMDD_SEQ_SUFFIX, MMDD_SEQ_STR);
            if (!tableName.equals(newTableName)) {
                //替换表名
                newSql = sql.replaceAll(tableName, newTableName);
            }
        }
        return newSql;
    }

    /**
     * Kept uppercase because matchSchema upper-cases the schema before comparing.
     */
    private static final List<String> TEMP_SCHEMA = Arrays.asList("STG_", "SUB_", "STX_", "STP_", "STT_");

    /**
     * Returns true at the first prefix the upper-cased schema starts with, so stg_orders matches
     * while ODS does not, nor does a name containing STG_ later on. A null schema throws.
     */
    public static boolean matchSchema(String schema) {
        boolean result = false;
        String schemaUp = schema.toUpperCase();
        for (String pre : TEMP_SCHEMA) {
            //判断是否是临时表schema
            if (schemaUp.startsWith(pre)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Matches month 01-12 then day 01-31 at the very end, optionally followed by an uppercase _D,
     * as in ORDERS0315 or ORDERS0315_D, both replaced by MMDD. The day check ignores month length,
     * so 0231 matches too.
     */
    public static final Pattern MMDD_SUFFIX = Pattern.compile("(0[1-9]|1[0-2])(0[1-9]|1\\d|2\\d|3[0-1])(_D)?$");
    public static final String MMDD_STR = "MMDD";
    /**
     * The same month-day digits followed by an underscore and one to four digits at the end, as in
     * ORDERS0315_12, replaced by MMDD_SEQ.
     */
    public static final Pattern MMDD_SEQ_SUFFIX = Pattern.compile("(0[1-9]|1[0-2])(0[1-9]|1\\d|2\\d|3[0-1])_\\d{1,4}$");
    public static final String MMDD_SEQ_STR = "MMDD_SEQ";

    /**
     * 替换表名
     * @param tableName
     * @param pattern
     * @param replaceStr
     * @return
     */
    public static String replaceTableName(String tableName, Pattern pattern, String replaceStr) {
        // Since both patterns end with $, at most the one trailing match changes; the replacement
        // strings hold no $ or backslash, so they are inserted literally.
        Matcher m = pattern.matcher(tableName);
        return m.replaceAll(replaceStr);
    }


    /**
     * 进行语句解析，检查是set语句、select语句、analyze语句还是其他语句
     *
     * @param selectVariables
     * @param processSqls
     * @param sql
     * @param snoopContext
     */
    private static void processSnoopContext(Map<String, String> selectVariables, List<String> processSqls, String sql, SnoopContext snoopContext) {
        // For SET, each variable other than search_path is recorded and the statement is dropped.
        // The statement is kept only when it sets search_path, so the schema switch still runs at
        // execution. Later assignments to the same key overwrite earlier ones.
        switch (snoopContext.getSqlType()) {
            case SET:
                if (Objects.isNull(snoopContext.getSetVariables())) {
                    // 此情况不放入执行sql中
                    break;
                }
                for (Map.Entry<String, String> entry : snoopContext.getSetVariables().entrySet()) {
                    if ("search_path".equalsIgnoreCase(entry.getKey())) {
                        // 切换 schema 的 set 语句保留
                        processSqls.add(sql);
                    } else {
                        selectVariables.put(entry.getKey(), entry.getValue());
                    }
                }
                break;
            case SELECT: // select 表达式的结果作为变量参与后续执行
                if (Objects.isNull(snoopContext.getSelectAs())) {
                    // 此情况不放入执行sql中
                    break;
                }
                // Each SELECT alias becomes a variable, quotes stripped from name and value, and
                // the SELECT itself is never run. Once v_src_db holds a non-blank value, a later
                // value starting with STT_ in any case is ignored. Example: with v_src_db = ODS_A,
                // select 'stt_x' as v_src_db leaves ODS_A, while with no earlier value stt_x is
                // stored.
                for (Map.Entry<MultiplePartName, String> entry : snoopContext.getSelectAs().entrySet()) {
                    String key = CommandParserUtils.removeQuotes(entry.getKey().toString());
                    String value = CommandParserUtils.removeSingleQuotes(entry.getValue());
                    if ("v_src_db".equalsIgnoreCase(key)) {  // 防止在变量值赋值中，出现无关表的 select 语句进行覆盖
                        String previousValue = selectVariables.get(key);
                        if (StringUtils.isNotBlank(previousValue) && value.toUpperCase().startsWith("STT_")) {
                            continue;
                        }
                    }
                    selectVariables.put(key, value);
                }
                break;
            // ANALYZE, like SET and SELECT, is consumed here and never reaches processSqls.
            case ANALYZE:
                // 此情况不放入执行sql中
                break;
            default:
                //其他语句放到sqls中
                processSqls.add(sql);
        }
    }

    /**
     * Replaces ${name} placeholders using StringSubstitutor's default markers, leaving unknown
     * names in place. Blank input, an empty map or a substitution error returns the input
     * unchanged.
     */
    private String variableReplace(String str, Map<String, String> variables) {
        if (StringUtils.isBlank(str)) {
            return str;
        }
        if (Objects.isNull(variables) || variables.size() == 0) {
            return str;
        }
        StringSubstitutor sub = new StringSubstitutor(variables);
        try {
            return sub.replace(str);
        } catch (Exception e) {
            LoggerUtil.error(LOGGER, e, "variableReplace error! str:{}, variables:{}", str, JSON.toJSONString(variables));
        }
        return str;
    }

    /**
     * 处理Hive等脚本，返回处理后的sql列表
     *
     * @param content              脚本内容
     * @param defaultDatabase      脚本执行时默认的数据库
     * @param sqlDialect           sql方言
     * @param globalVariables
     * @return
     */
    public SqlSequentialResult processHiveScriptToSql(String content, String defaultDatabase, SqlDialect sqlDialect, Map<String, String> globalVariables) {
        // An empty script returns null rather than an empty result; process checks for that null.
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        // 存放处理后的sql
        SqlSequentialResult sqlSequentialResult = new SqlSequentialResult();
        LOGGER.info("formatContent,begin " + ", original content:{} ", content);

        List<String> sqls = null;
        //1. 变量预处理
        String result = SplitSqlUtil.trimComment(content, sqlDialect);
        if (Objects.nonNull(globalVariables) && !globalVariables.isEmpty()) {
            Map<String, String> variableValue = SqlVariableUtils.translateVarKey(globalVariables);
            result = SqlVariableUtils.replaceVariables(result, variableValue);
        }

        // macroReplace takes the split list and returns one text, and replaceHiveVariables takes
        // that text with the same list. The result is split again, so statements reaching
        // sqlFilter come from the expanded text, not the first split. Variables stays null for
        // these results.
        sqls = SplitSqlUtil.splitStatement(result, sqlDialect);
        //2. 宏定义预处理
        result = SqlPreprocessUtil.macroReplace(sqls);
        //3.变量定义和替换
        result = SqlVariableUtils.replaceHiveVariables(result, sqls);

        sqls = SplitSqlUtil.splitStatement(result, sqlDialect);
        // 过滤掉不参与执行的 sql 语句
        sqls = SqlPreprocessUtil.sqlFilter(sqls);
        sqlSequentialResult.setSqls(sqls);
        return sqlSequentialResult;
    }


    /**
     * 获取数据库全局变量
     *
     * @param defaultDatabaseName
     * @return
     */
    private Map<String, String> getGlobalVariable(String defaultDatabaseName) {
        // Uses the map cached under db_global_variable, or an empty map when none is returned. The
        // database entry is always added, overwriting any cached value under that key.
        Map<String, String> globalVariableValue = getVariable("db_global_variable");
        if (globalVariableValue == null) {
            globalVariableValue = new HashMap<>();
        }
        globalVariableValue.put("${database}", defaultDatabaseName);
        return globalVariableValue;
    }

    private Map getVariable(String key) {
        Map variableValue = null;
        try {
            // Any cache exception is printed to standard error and becomes a null result, which
            // callers must handle.
            variableValue = cacheRedisManager.get(key, HashMap.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return variableValue;
    }

    /**
     * 内部类，发送的结果
     */
    @Data
    public class SqlSequentialResult {
        /**
         * 可执行的sql列表
         */
        private List<String> sqls;

        /**
         * sql 中的变量
         */
        private Map<String, String> variables;
    }
}
