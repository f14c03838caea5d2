/*
 * Checks the script-template extraction and the retry job against the database through their
 * Spring beans. The first test feeds several logs of one task to extractTemplate in turn. After
 * each one it reads back the template SQL rows, their variable values and the NORMAL_RETRY message
 * records, to see how templates merge, when a message is recorded and how a version bump in
 * task_script_all replaces the templates. The second test runs the retry job's body directly on a
 * task_retry row with no task row inserted for it, and checks the one-day backoff. Each step
 * builds on the database state the previous one left, so the order of the extract and consume
 * calls matters.
 */
package com.rallavex.ame;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.dao.dataobject.TaskLogDeltaDO;
import com.rallavex.ame.core.service.scripttemplate.TaskRetryConsume;
import com.rallavex.ame.core.service.scripttemplate.TaskScriptTemplateService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;

/**
 * How the templates of one task evolve over its logs, and how a failed retry backs off.
 */
class TemplateRetryRulesTest extends TemplateRetryTestSupport {

    /**
     * Milliseconds in one day, 86,400,000; the long factor 1000L makes the product a long.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    @Autowired
    TaskScriptTemplateService taskScriptTemplateService;
    @Autowired
    TaskRetryConsume taskRetryConsume;

    /**
     * Platform p8 matches the rows the support class inserts, and collectStartTime is fixed at 1.
     */
    void extract(String taskId, String content) {
        TaskLogDeltaDO log = new TaskLogDeltaDO();
        log.setTaskId(taskId);
        log.setTaskPlatform("p8");
        log.setContent(content);
        log.setCollectStartTime(1L);
        taskScriptTemplateService.extractTemplate(log);
    }

    /**
     * Ids come in sql_index order, so comparing two calls with isEqualTo shows the templates were
     * kept rather than recreated.
     */
    List<Long> templateSqlIds(String taskId) {
        return jdbc.queryForList("select id from task_script_template_sql where task_id = ? order by sql_index",
                Long.class, taskId);
    }

    @Test
    void logsOfOneScriptMergeIntoItsTemplatesAndAChangedScriptRebuildsThem() {
        String taskId = uid("merge");
        insertTask(taskId, "HIVE", "NEW", 1, "x");
        insertRetry(taskId, 1);
        String insert = "insert into dw.t select * from ods.s where org = ";
        String select = "select a from ods.s where k = ";

        // the same statement twice with two values: one template, its variable dynamic from the start
        extract(taskId, insert + "'A';\n" + insert + "'B';\n" + select + "'K1' and dt = '20240101'");
        // The two inserts differ only in their literal, so they merge into one template with
        // 'A'/'B' as dynamic_var_0; the date literal becomes ${yyyyMMdd}, while 'K1' stays
        // constant because it has been seen once.
        assertThat(outputSqls(taskId)).containsExactly(insert + "'${dynamic_var_0}'",
                select + "'K1' and dt = '${yyyyMMdd}'");
        List<Long> ids = templateSqlIds(taskId);
        // The first extraction records exactly one message for this task.
        assertThat(messages("NORMAL_RETRY", taskId)).hasSize(1);

        // other values: same templates, a constant that changes turns dynamic, the task is sent again
        extract(taskId, insert + "'C';\n" + select + "'K2' and dt = '20240102'");
        // The same ids show the second log updated the existing templates in place.
        assertThat(templateSqlIds(taskId)).isEqualTo(ids);
        assertThat(outputSqls(taskId)).containsExactly(insert + "'${dynamic_var_0}'",
                select + "'${dynamic_var_0}' and dt = '${yyyyMMdd}'");
        // ids.get(1) is the select template; its first variable holds both values seen so far, in
        // order, as a JSON array of the quoted literals.
        assertThat(jdbc.queryForList("select var_values from task_script_template_variable where template_sql_id = ? "
                + "order by var_index", String.class, ids.get(1))).first().isEqualTo("[\"'K1'\",\"'K2'\"]");
        assertThat(messages("NORMAL_RETRY", taskId)).hasSize(2);

        // nothing new: nothing sent
        extract(taskId, insert + "'A';\n" + select + "'K1' and dt = '20240103'");
        // 'A', 'K1' and a yyyyMMdd date all fit the current templates, so the count stays at 2.
        assertThat(messages("NORMAL_RETRY", taskId)).hasSize(2);

        // the script changed (new version): the old templates go, the new log starts them afresh
        jdbc.update("update task_script_all set version = 2 where task_id = ?", taskId);
        extract(taskId, select + "'K3' and dt = '20240104';\ninsert into dw.u select * from ods.s where x = 1");
        List<String> rebuilt = outputSqls(taskId);
        assertThat(rebuilt).containsExactly(select + "'K3' and dt = '${yyyyMMdd}'",
                "insert into dw.u select * from ods.s where x = 1");
        assertThat(templateSqlIds(taskId)).doesNotContainAnyElementsOf(ids);
        // The variable rows of both old templates must be deleted along with them.
        assertThat(jdbc.queryForObject("select count(*) from task_script_template_variable where template_sql_id in "
                + "(?, ?)", Integer.class, ids.get(0), ids.get(1))).isZero();
        assertThat(jdbc.queryForObject("select task_version from task_script_template where task_id = ?", Long.class,
                taskId)).isEqualTo(2L);
        // Pulls content.sqlNodes[0].sql out of each recorded msg; the third message must carry the
        // first rebuilt template.
        List<String> sent = messages("NORMAL_RETRY", taskId).stream()
                .map(m -> JSON.parseObject((String) m.get("msg")).getJSONObject("content").getJSONArray("sqlNodes")
                        .getJSONObject(0).getString("sql")).collect(Collectors.toList());
        assertThat(sent).hasSize(3).last().isEqualTo(rebuilt.get(0));
    }

    @Test
    void aFailedRetryWaitsOneDayEachTime() throws Exception {
        String missing = uid("backoff");
        // Captured before the row exists, so start + DAY is the earliest possible next retry time.
        long start = System.currentTimeMillis();
        // Process status 0 with next_retry_time 0 makes the row due at once.
        insertRetry(missing, 0);
        // the job's own body, run in this thread (the scheduler may run the same job meanwhile)
        TaskRetryConsume job = AopTestUtils.getUltimateTargetObject(taskRetryConsume);
        job.consume();
        // retry_cnt 1 with process_status back at 0 marks a finished failed attempt.
        await(() -> retryRow(missing).get("retry_cnt").equals(1) && retryRow(missing).get("process_status").equals(0));
        long next = (Long) retryRow(missing).get("next_retry_time");
        // For example, with start = 1,000, next must be at least 86,401,000.
        assertThat(next).isBetween(start + DAY, System.currentTimeMillis() + DAY);

        // The row is not due until next, so this run must leave the count and the time unchanged.
        job.consume();
        assertThat(retryRow(missing)).containsEntry("retry_cnt", 1).containsEntry("next_retry_time", next);

        long again = System.currentTimeMillis();
        // Setting next_retry_time back to start, which is in the past, makes the row due again;
        // again is taken first so it bounds the new time from below.
        jdbc.update("update task_retry set next_retry_time = ? where task_id = ?", start, missing);
        job.consume();
        await(() -> retryRow(missing).get("retry_cnt").equals(2) && retryRow(missing).get("process_status").equals(0));
        assertThat((Long) retryRow(missing).get("next_retry_time")).isBetween(again + DAY,
                System.currentTimeMillis() + DAY);
        // Removes the row so this test leaves no task_retry row behind in the shared database.
        jdbc.update("delete from task_retry where task_id = ?", missing);
    }
}
