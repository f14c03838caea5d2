// Stand-in for the bigmeta library: the work behind MessageParser.parse. It reads the program's lineage message,
// snoops each statement the way the program's DAG services do (${k} from content.variables, `use db` followed, GUIDs
// built as ScriptDagServiceImpl.getTableGuid does) and posts the result, one POST per message, to
// {meta_fetcher_ip}/api/lineage/report as
// {"traceId","datasourceName","scriptPath","lineages":[{"sql","sqlType","inputTables":[guid],"outputTables":[guid]}]}.
package com.rallavex.bigmeta.lineage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.rallavex.ame.common.util.utils.GuidUtils;
import com.rallavex.ame.common.util.utils.HttpClientTool;
import com.rallavex.ame.common.util.utils.SqlPreprocessUtil;
import com.rallavex.bigmeta.MessageParser;
import com.rallavex.bigmeta.common.spliter.SplitSqlUtil;
import com.rallavex.bigmeta.parse.ast.common.MultiplePartName;
import com.rallavex.bigmeta.parse.build.context.SnoopContext;
import com.rallavex.bigmeta.parse.enums.SqlDialect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LineageReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(LineageReporter.class);
    private static final String URL_PROPERTY = "meta_fetcher_ip";
    private static final String ROUTE = "/api/lineage/report";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)}");

    private LineageReporter() {
    }

    public static void report(String msg, String datasourceName, String dialect) {
        Map<String, Object> body;
        try {
            body = lineage(msg, datasourceName, dialect);
        } catch (RuntimeException e) {
            LOGGER.error("lineage message could not be read, msg:{}", msg, e);
            return;
        }
        post(JSON.toJSONString(body, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect));
    }

    /** The report body for one message. */
    static Map<String, Object> lineage(String msg, String datasourceName, String dialect) {
        JSONObject event = JSON.parseObject(msg);
        JSONObject content = event.getJSONObject("content");
        if (content == null) {
            content = new JSONObject();
        }
        String guidDatasource = StringUtils.isBlank(datasourceName) ? content.getString("datasourceName") : datasourceName;
        String databaseSchema = content.getString("databaseSchema");
        String currentDatabase = content.getString("contextDb");
        Map<String, String> variables = new LinkedHashMap<>();
        JSONObject vars = content.getJSONObject("variables");
        if (vars != null) {
            vars.forEach((k, v) -> variables.put(k, v == null ? null : String.valueOf(v)));
        }
        SqlDialect defaultDialect = SqlDialect.find(dialect);

        List<Map<String, Object>> lineages = new ArrayList<>();
        JSONArray nodes = content.getJSONArray("sqlNodes");
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (node == null || StringUtils.isBlank(node.getString("sql"))) {
                continue;
            }
            SqlDialect nodeDialect = SqlDialect.find(node.getString("sqlDialect"));
            if (nodeDialect == null) {
                nodeDialect = defaultDialect == null ? SqlDialect.HIVE : defaultDialect;
            }
            boolean caseSensitive = Boolean.TRUE.equals(node.getBoolean("caseSensitive"));
            String nodeSql = substitute(node.getString("sql"), variables);
            for (String sql : SplitSqlUtil.splitStatement(nodeSql, nodeDialect)) {
                try {
                    if (SqlPreprocessUtil.startsWith(sql, "use")) {
                        String db = SqlPreprocessUtil.extractDatabaseFromUse(sql);
                        if (db != null) {
                            currentDatabase = db;
                        }
                        continue;
                    }
                    List<SnoopContext> contexts = MessageParser.snoopSqls(Collections.singletonList(sql), nodeDialect,
                            caseSensitive);
                    for (SnoopContext context : contexts) {
                        if (context.getInputNames().isEmpty() && context.getOutputNames().isEmpty()) {
                            continue;
                        }
                        Map<String, Object> lineage = new LinkedHashMap<>();
                        lineage.put("sql", sql);
                        lineage.put("sqlType", context.getSqlType().name());
                        lineage.put("inputTables", guids(context.getInputNames(), guidDatasource, databaseSchema,
                                currentDatabase));
                        lineage.put("outputTables", guids(context.getOutputNames(), guidDatasource, databaseSchema,
                                currentDatabase));
                        lineages.add(lineage);
                    }
                } catch (Throwable e) {
                    LOGGER.warn("lineage: statement skipped, traceId:{}, dialect:{}, sql:{}, error:{}",
                            event.getString("traceId"), nodeDialect, sql, e.toString());
                }
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("traceId", event.getString("traceId"));
        body.put("datasourceName", datasourceName);
        body.put("scriptPath", event.getString("scriptPath"));
        body.put("lineages", lineages);
        return body;
    }

    private static List<String> guids(List<MultiplePartName> names, String datasourceName, String databaseSchema,
                                      String currentDatabase) {
        List<String> guids = new ArrayList<>();
        for (MultiplePartName name : names) {
            String guid = tableGuid(datasourceName, databaseSchema, currentDatabase, name);
            if (!guids.contains(guid)) {
                guids.add(guid);
            }
        }
        return guids;
    }

    /** As ScriptDagServiceImpl.getTableGuid. */
    private static String tableGuid(String datasourceName, String databaseSchema, String currentDatabase,
                                    MultiplePartName name) {
        if (name.getParts().size() == 1) {
            return GuidUtils.concat(datasourceName, currentDatabase, databaseSchema, name.toString());
        }
        return GuidUtils.concat(datasourceName, currentDatabase, name.toString());
    }

    /** Replaces ${k} by the value of variable k; unknown placeholders stay. */
    private static String substitute(String sql, Map<String, String> variables) {
        if (variables.isEmpty() || sql.indexOf("${") < 0) {
            return sql;
        }
        Matcher m = PLACEHOLDER.matcher(sql);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = variables.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static void post(String json) {
        String base = System.getProperty(URL_PROPERTY);
        if (StringUtils.isBlank(base)) {
            LOGGER.warn("lineage not reported: system property {} is not set, report:{}", URL_PROPERTY, json);
            return;
        }
        String url = base.trim().replaceAll("/+$", "") + ROUTE;
        try {
            LOGGER.info("lineage reported to {}: {}", url, HttpClientTool.postJson(url, json));
        } catch (RuntimeException e) {
            LOGGER.warn("lineage report to {} failed: {}", url, e.toString());
        }
    }
}
