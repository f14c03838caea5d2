package com.rallavex.ame;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Rows for the template and retry jobs, on platform p8 with task ids of their own, so that other rows in the
 * database (and the scheduler running the same jobs meanwhile) don't matter.
 */
abstract class TemplateRetryTestSupport extends AmeTestSupport {

    static String uid(String name) {
        // The prefix "t8-", the name and the first 8 characters of a random UUID make ids unique
        // across runs. Names must not contain % or _, because messages() matches ids with LIKE.
        return "t8-" + name + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A task_script_all row at version 1; processStatus 1 keeps TaskScriptAllConsume off it. */
    long insertTask(String taskId, String type, String status, int processStatus, String script) {
        // task_name is always taskId + "_name", the name a log must carry to be matched to this
        // task.
        return jdbc.queryForObject("insert into task_script_all (datasource_type, datasource_name, database_name, "
                + "task_id, task_platform, task_name, task_status, script_storage_type, script_content, process_status, "
                + "collect_start_time, version) values (?, 'ds', 'db', ?, 'p8', ?, ?, 'CONTENT', ?, ?, 1, 1) returning id",
                Long.class, type, taskId, taskId + "_name", status, script, processStatus);
    }

    /** A task_retry row; processStatus 1 keeps TaskRetryConsume off it, 0 makes it due. */
    void insertRetry(String taskId, int processStatus) {
        // next_retry_time 0 is in the past, so a row at status 0 is due at once; retry_cnt starts
        // at 0.
        jdbc.update("insert into task_retry (task_id, task_platform, process_status, next_retry_time, retry_cnt) "
                + "values (?, 'p8', ?, 0, 0)", taskId, processStatus);
    }

    Map<String, Object> retryRow(String taskId) {
        return jdbc.queryForMap("select * from task_retry where task_id = ?", taskId);
    }

    List<Map<String, Object>> messages(String msgType, String taskId) {
        // Matches the quoted taskId inside the JSON text; ordered by id so the oldest message
        // comes first.
        return jdbc.queryForList("select * from big_meta_ingestion_msg_record where msg_type = ? and msg like ? "
                + "order by id", msgType, "%\"taskId\":\"" + taskId + "\"%");
    }

    List<String> outputSqls(String taskId) {
        // Ordered by sql_index, which is the order of the statements in the script.
        return jdbc.queryForList("select output_sql from task_script_template_sql where task_id = ? order by sql_index",
                String.class, taskId);
    }
}
