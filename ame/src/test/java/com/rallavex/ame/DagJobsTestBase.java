package com.rallavex.ame;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * Helpers for the consume and DAG job tests: rows in, messages and BigMeta node states out.
 */
abstract class DagJobsTestBase extends AmeTestSupport {

    /** Unique per run, so rows of earlier runs and other classes don't count. */
    protected final String run = Long.toString(System.nanoTime(), 36);

    protected Long insert(String sql, Object... args) {
        // PostgreSQL "returning id": sql must be a single-row insert with no returning clause of
        // its own.
        return jdbc.queryForObject(sql + " returning id", Long.class, args);
    }

    /** The status BigMeta holds for this instance's node, or null. */
    protected static String nodeStatus(String instanceId, String nodeType) {
        JSONObject nodes = bigMetaState().getJSONObject("dagNodes").getJSONObject(instanceId);
        // Null until BigMeta has stored some node for this instance.
        return nodes == null ? null : nodes.getString(nodeType);
    }

    protected void untilNode(String instanceId, String nodeType) throws InterruptedException {
        // Waits for SUCCESS; any other status runs into await's one-minute limit.
        await(() -> "SUCCESS".equals(nodeStatus(instanceId, nodeType)));
    }

    /** Message rows whose msg contains the text, in id order. */
    protected List<JSONObject> messages(String text) {
        // The columns overwrite same-named keys parsed from msg.
        return jdbc.query("select * from big_meta_ingestion_msg_record where msg like ? order by id", (rs, i) -> {
            JSONObject row = JSON.parseObject(rs.getString("msg"));
            for (String column : new String[] {"id", "msg_type", "status", "channel", "task_name"}) {
                row.put(column, rs.getObject(column));
            }
            return row;
        }, "%" + text + "%");
    }

    protected List<JSONObject> finishMessages(String instanceId) {
        return messages("\"instanceId\":\"" + instanceId + "\"");
    }

    protected Integer status(String table, Long id) {
        // The table name is spliced into the SQL, so pass only fixed names.
        return jdbc.queryForObject("select process_status from " + table + " where id = ?", Integer.class, id);
    }
}
