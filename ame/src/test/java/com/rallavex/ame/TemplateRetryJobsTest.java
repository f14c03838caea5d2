/*
 * Runs each template and retry job by calling its scheduled consume method on the wired bean.
 * Because the methods are @Async, each test then waits for process or retry statuses to settle
 * before checking rows and messages. TaskLogConsume turns logs into templates and a retry,
 * TaskRetryProducer turns failed message records into task_retry rows, TaskRetryConsume resends
 * due retries, and TaskScriptAllConsume sends each task script. The last test registers the app
 * with the admin server and checks the consumer info in its actuator data.
 */
package com.rallavex.ame;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rallavex.ame.core.service.scripttemplate.TaskLogConsume;
import com.rallavex.ame.core.service.scripttemplate.TaskRetryConsume;
import com.rallavex.ame.core.service.scripttemplate.TaskRetryProducer;
import com.rallavex.ame.core.service.scripttemplate.TaskScriptAllConsume;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Each template/retry job run through its scheduled method, on the bean as the program wires it (@Async: the
 * call returns at once, so the tests wait for the rows to settle).
 */
class TemplateRetryJobsTest extends TemplateRetryTestSupport {

    /**
     * Two statements: the first holds the constants 'A', '20240101' and 100, the second the date
     * '2024-01-02'.
     */
    static final String SCRIPT = "insert into dw.t_sum select id, 'A' as tag from ods.src where dt = '20240101' and amt > 100;\n"
            + "select a from ods.t1 where d = '2024-01-02';";

    @Autowired
    TaskLogConsume taskLogConsume;
    @Autowired
    TaskRetryProducer taskRetryProducer;
    @Autowired
    TaskRetryConsume taskRetryConsume;
    @Autowired
    TaskScriptAllConsume taskScriptAllConsume;

    long insertLog(String taskName, String content) {
        // The log carries only a task name, with fixed platform p8, log_id 1 and
        // collect_start_time 1. returning id gives the new row's id.
        return jdbc.queryForObject("insert into task_log_delta (task_name, task_platform, content, log_id, "
                + "collect_start_time) values (?, 'p8', ?, 1, 1) returning id", Long.class, taskName, content);
    }

    Integer status(String table, long id) {
        return jdbc.queryForObject("select process_status from " + table + " where id = ?", Integer.class, id);
    }

    @Test
    void taskLogConsumeExtractsTemplatesAndRetriesTheTask() throws Exception {
        String taskId = uid("log");
        insertTask(taskId, "HIVE", "NEW", 1, SCRIPT);
        insertRetry(taskId, 1);
        // The log names the task by "<taskId>_name"; the job must fill in task_id from the task's
        // name.
        long log = insertLog(taskId + "_name", SCRIPT);
        // No task has this name, so this log must end with status 2 instead of 1.
        long noTask = insertLog(uid("missing"), SCRIPT);

        taskLogConsume.consume();
        await(() -> status("task_log_delta", log) == 1 && status("task_log_delta", noTask) == 2);

        assertThat(jdbc.queryForObject("select task_id from task_log_delta where id = ?", String.class, log))
                .isEqualTo(taskId);
        // Date constants become ${yyyyMMdd} or ${yyyy-MM-dd} in the output SQL, while 'A' and 100
        // stay as written.
        assertThat(outputSqls(taskId)).containsExactly(
                "insert into dw.t_sum select id, 'A' as tag from ods.src where dt = '${yyyyMMdd}' and amt > 100",
                "select a from ods.t1 where d = '${yyyy-MM-dd}'");
        // var_index restarts at 0 for the second statement. 'A' and 100 are typed constant, and
        // each date value is typed by its format.
        assertThat(jdbc.queryForList("select var_name || '=' || var_values || ':' || predicted_type "
                + "from task_script_template_variable where task_id = ? order by template_sql_id, var_index",
                String.class, taskId)).containsExactly("'${0}'=[\"'A'\"]:constant",
                "'${1}'=[\"'20240101'\"]:yyyyMMdd", "'${2}'=[\"100\"]:constant", "'${0}'=[\"'2024-01-02'\"]:yyyy-MM-dd");
        // One NORMAL_RETRY message is sent for the task, under the common retry task name.
        List<Map<String, Object>> retries = messages("NORMAL_RETRY", taskId);
        assertThat(retries).hasSize(1);
        assertThat(retries.get(0).get("task_name")).isEqualTo("ame_common_retry_ingestion");
        JSONObject content = JSON.parseObject((String) retries.get(0).get("msg")).getJSONObject("content");
        // The retry carries the templated SQL, not the raw logged text.
        assertThat(content.getJSONArray("sqlNodes").getJSONObject(1).getString("sql"))
                .isEqualTo("select a from ods.t1 where d = '${yyyy-MM-dd}'");
    }

    @Test
    void taskRetryProducerTurnsFailedMessagesIntoRetries() throws Exception {
        String a = uid("prodA");
        String b = uid("prodB");
        // Status 2 and status 3 records are both turned into retries. A record on the "virtual"
        // platform and one whose content has no task end with retry_status 2 instead.
        long msgA = insertMessage(a, "p8", 2);
        long msgB = insertMessage(b, "p8", 3);
        long virtual = insertMessage(uid("virt"), "virtual", 2);
        long noTask = jdbc.queryForObject("insert into big_meta_ingestion_msg_record (msg_type, msg, status, "
                + "retry_status, tenant_id) values ('NORMAL', '{\"content\":{}}', 2, 0, 12345) returning id", Long.class);

        taskRetryProducer.consume();
        await(() -> retryStatus(msgA) == 1 && retryStatus(msgB) == 1 && retryStatus(virtual) == 2
                && retryStatus(noTask) == 2);

        // TaskRetryConsume may already have taken them up, so only what the producer alone writes is checked
        assertThat(retryRow(a)).containsEntry("task_name", a + "_name").containsEntry("msg_record_id", msgA);
        assertThat(retryRow(b)).containsEntry("task_name", b + "_name").containsEntry("msg_record_id", msgB);
        // their tasks don't exist, so they would fail again every day
        jdbc.update("delete from task_retry where task_id in (?, ?)", a, b);
    }

    long insertMessage(String taskId, String platform, int status) {
        // The message JSON is built by hand, with taskName "<taskId>_name" so the retry row's
        // task_name can be checked.
        String msg = "{\"msgType\":\"NORMAL\",\"content\":{\"task\":{\"taskId\":\"" + taskId + "\",\"taskName\":\""
                + taskId + "_name\",\"platform\":\"" + platform + "\"}}}";
        return jdbc.queryForObject("insert into big_meta_ingestion_msg_record (msg_type, msg, status, retry_status, "
                + "tenant_id) values ('NORMAL', ?, ?, 0, 12345) returning id", Long.class, msg, status);
    }

    Integer retryStatus(long msgId) {
        return jdbc.queryForObject("select retry_status from big_meta_ingestion_msg_record where id = ?",
                Integer.class, msgId);
    }

    @Test
    void taskRetryConsumeResendsDueTasks() throws Exception {
        String sent = uid("retry");
        insertTask(sent, "GAUSS", "NEW", 1, SCRIPT);
        // The template SQL row takes its template_id from the template row just inserted, and its
        // output SQL holds a date placeholder.
        jdbc.update("insert into task_script_template (task_id, task_platform, task_version) values (?, 'p8', 1)", sent);
        jdbc.update("insert into task_script_template_sql (task_id, task_platform, template_id, output_sql, sql_index) "
                + "select task_id, task_platform, id, 'select ''${yyyyMMdd}''', 0 from task_script_template "
                + "where task_id = ?", sent);
        String deleted = uid("deleted");
        // A task in DELETE status whose retry is still due.
        insertTask(deleted, "HIVE", "DELETE", 1, SCRIPT);
        insertRetry(sent, 0);
        insertRetry(deleted, 0);

        taskRetryConsume.consume();
        // Both retries reach process_status 1, though only the live task leads to a message.
        await(() -> retryRow(sent).get("process_status").equals(1) && retryRow(deleted).get("process_status").equals(1));

        List<Map<String, Object>> retries = messages("NORMAL_RETRY", sent);
        assertThat(retries).hasSize(1);
        // The message takes its SQL from the stored template and its dialect from the task, GAUSS
        // here.
        assertThat(JSON.parseObject((String) retries.get(0).get("msg")).getJSONObject("content")
                .getJSONArray("sqlNodes").getJSONObject(0)).containsEntry("sql", "select '${yyyyMMdd}'")
                .containsEntry("sqlDialect", "GAUSS");
        assertThat(messages("NORMAL_RETRY", deleted)).isEmpty();
    }

    @Test
    void taskScriptAllConsumeSendsEachScript() throws Exception {
        String hive = uid("allHive");
        String gauss = uid("allGauss");
        long hiveId = insertTask(hive, "HIVE", "NEW", 0, SCRIPT);
        long gaussId = insertTask(gauss, "GAUSS", "NEW", 0, "insert into dw.t2 select * from ods.t3 where x = 'y';");
        // ORACLE is not one of the dialects handled, so this row must end with status 2.
        long badId = insertTask(uid("allBad"), "ORACLE", "NEW", 0, SCRIPT);

        taskScriptAllConsume.consume();
        await(() -> status("task_script_all", hiveId) == 1 && status("task_script_all", gaussId) == 1
                && status("task_script_all", badId) == 2);

        List<Map<String, Object>> hiveMsgs = messages("NORMAL", hive);
        assertThat(hiveMsgs).hasSize(1);
        // Script messages use the global ingestion task name, unlike the retry messages above.
        assertThat(hiveMsgs.get(0).get("task_name")).isEqualTo("ame_common_global_ingestion");
        JSONObject content = JSON.parseObject((String) hiveMsgs.get(0).get("msg")).getJSONObject("content");
        // The two statements of SCRIPT become two sqlNodes.
        assertThat(content.getJSONArray("sqlNodes")).hasSize(2);
        assertThat(content.getJSONObject("task")).containsEntry("taskId", hive).containsEntry("platform", "p8");
        assertThat(messages("NORMAL", gauss)).hasSize(1);
    }

    @Test
    void actuatorInfoShowsInTheAdminServer() throws Exception {
        String base = rest.getRootUri();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        // Registers this app with the admin server hosted by the same program, pointing its
        // management and health URLs at its own actuator.
        String registration = "{\"name\":\"ame\",\"managementUrl\":\"" + base + "/actuator\",\"healthUrl\":\"" + base
                + "/actuator/health\",\"serviceUrl\":\"" + base + "/\"}";
        String id = JSON.parseObject(rest.postForObject("/instances", new HttpEntity<>(registration, headers),
                String.class)).getString("id");
        HttpEntity<Void> json = new HttpEntity<>(headers);
        // The admin server fetches the info asynchronously, so the test polls until consumer_info
        // appears.
        await(() -> rest.exchange("/instances/" + id, HttpMethod.GET, json, String.class).getBody()
                .contains("consumer_info"));
        JSONObject instance = JSON.parseObject(rest.exchange("/instances/" + id, HttpMethod.GET, json, String.class)
                .getBody());
        // The consumer block must report the progress of all six consumers.
        assertThat(instance.getJSONObject("info").getJSONObject("consumer_info").getJSONObject("consumer"))
                .containsKeys("dll_script_progress", "view_script_progress", "view_dag_consumer_progress",
                        "task_script_progress", "msg_record_table_progress", "ingestion_data_progress");
    }
}
