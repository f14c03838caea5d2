/*
 * Drives the jobs under /ame/taskdag through their endpoints and the two DAG services directly,
 * checking the rows and messages each job leaves. The start jobs process script rows that come
 * after the given startId and leave the row at startId untouched. allTask copies task scripts into
 * task_script_all, updating by task and platform. verifyLogSql logs only the statements it cannot
 * parse. start stamps a batch number on the DAG and sends its nodes in graph order. Names carry
 * the run suffix so that rows from other runs stay out of each check, and each test removes what
 * would disturb later runs.
 */
package com.rallavex.ame;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.alibaba.fastjson.JSONObject;
import com.rallavex.ame.core.service.model.message.SqlNode;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.script.dag.ScriptDagService;
import com.rallavex.ame.core.service.script.dag.SqlDagService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The jobs of TaskDagController (/ame/taskdag/...), each from its endpoint; the task DAG also through Kafka.
 */
class TaskDagJobsTest extends DagJobsTestBase {

    @Resource
    private ScriptDagService scriptDagService;

    @Resource
    private SqlDagService sqlDagService;

    @Test
    void ddlViewAndTaskStartRunTheConsumersFromTheGivenId() throws InterruptedException {
        // Each entry is the endpoint, its table and an insert whose two parameters are the row's
        // name and the name used inside the script text.
        String[][] jobs = {
            {"ddlStart", "table_script", "insert into table_script(datasource_type, datasource_name, database_name,"
                    + " schema_name, table_name, script_storage_type, script_content) values ('GAUSS', 'ds7', 'db7',"
                    + " 'public', ?, 'CONTENT', 'create table public.' || ? || ' (id int)')"},
            {"viewStart", "view_script", "insert into view_script(datasource_type, datasource_name, database_name,"
                    + " schema_name, table_name, script_storage_type, script_content) values ('GAUSS', 'ds7', 'db7',"
                    + " 'public', ?, 'CONTENT', 'create view public.' || ? || ' as select 1 as x from public.t')"},
            {"taskStart", "task_script", "insert into task_script(datasource_type, datasource_name, database_name,"
                    + " task_id, task_platform, task_name, script_storage_type, script_content) values ('HIVE', 'ds7',"
                    + " 'db7', ?, 'p7', 'start task', 'CONTENT', 'insert into table ' || ? || ' select 1')"}};
        for (String[] job : jobs) {
            String before = job[0] + "_before_" + run;
            String after = job[0] + "_after_" + run;
            // The startId row is inserted first, so the second row has a larger id.
            Long startId = insert(job[2], before, before);
            Long id = insert(job[2], after, after);

            assertThat(rest.getForObject("/ame/taskdag/" + job[0] + "?startId=" + startId, String.class)).isEqualTo("ok");
            // The row after startId must reach status 1 while the startId row itself stays 0, so
            // processing begins after the given id, not at it.
            await(() -> status(job[1], id) == 1);
            assertThat(status(job[1], startId)).isZero();
            // The untouched startId row is deleted so that a later start from a lower id does not
            // process it.
            jdbc.update("delete from " + job[1] + " where id = ?", startId);
        }
        // Exactly one ame_dag_content row of this run must appear from the processed scripts; the
        // delete both counts it and cleans it up.
        await(() -> jdbc.update("delete from ame_dag_content where output_view like ?", "%_" + run) == 1);
    }

    @Test
    void allTaskUpdatesTheSameTaskAndPlatformOrInsertsIt() throws InterruptedException {
        String platform = "p" + run;
        // The existing t1 row of this platform, with status ADD and content old, is what the job
        // must update.
        jdbc.update("insert into task_script_all(task_id, task_platform, task_status, script_content)"
                + " values ('t1', ?, 'ADD', 'old')", platform);
        String sql = "insert into task_script(datasource_type, task_id, task_platform, task_name, task_status,"
                + " script_storage_type, script_content, collect_start_time, process_status)"
                + " values ('HIVE', ?, ?, ?, ?, 'CONTENT', ?, ?, 1)";
        // The startId row is on another platform and is not copied, because processing starts
        // after it.
        Long startId = insert(sql, "t0", "other" + run, "t0", "ADD", "not copied", 0L);
        // The collect_start_time of 42 is what the updated t1 row must carry as its version.
        insert(sql, "t1", platform, "t1", "UPDATE", "new1", 42L);
        insert(sql, "t2", platform, "t2", "ADD", "new2", 0L);

        assertThat(rest.getForObject("/ame/taskdag/allTask?startId=" + startId, String.class)).isEqualTo("ok");
        String rows = "select task_id || ' ' || task_status || ' ' || script_content || ' ' || script_storage_type"
                + " from task_script_all where task_platform like ? order by task_id";
        // Waits both for two rows and for t1's content to have changed, since the row count alone
        // is already reached once t2 is added.
        await(() -> jdbc.queryForList(rows, String.class, "%" + run).size() == 2
                && jdbc.queryForList(rows, String.class, "%" + run).get(0).contains("new1"));

        // t1 is updated in place instead of duplicated, and the new task_status and content
        // replace the old ones.
        assertThat(jdbc.queryForList(rows, String.class, "%" + run))
                .containsExactly("t1 UPDATE new1 CONTENT", "t2 ADD new2 CONTENT");
        assertThat(jdbc.queryForObject("select version from task_script_all where task_id = 't1' and task_platform = ?",
                Long.class, platform)).isEqualTo(42L);
    }

    @Test
    void verifyLogSqlLogsOnlyTheStatementsThatFailToParse() throws InterruptedException {
        // Collects the events of the DAG-PARSER-ERROR logger in memory so the test can read what
        // was logged.
        ListAppender<ILoggingEvent> parserErrors = new ListAppender<>();
        parserErrors.start();
        ((Logger) LoggerFactory.getLogger("DAG-PARSER-ERROR")).addAppender(parserErrors);
        String platform = "p" + run;
        // Only the 'hive' task gets a task_script_all row with datasource_type HIVE; the 'gauss'
        // task has none.
        jdbc.update("insert into task_script_all(task_id, task_platform, datasource_type) values ('hive', ?, 'HIVE')",
                platform);
        String sql = "insert into task_log_delta(task_id, task_platform, content, process_status) values (?, ?, ?, 1)";
        // This broken statement sits at the startId row, so it is never parsed.
        Long startId = insert(sql, "hive", "other" + run, "selec nothing from");
        // Hive: a backslash-escaped quote and a backticked name, each holding a ';'
        insert(sql, "hive", platform, "select concat('a\\';b') as x from t1; select `c;d` from t1;"
                + " insert into table x select from where;");
        insert(sql, "gauss", platform, "insert into t2 select * from t3; selec broken from;");

        assertThat(rest.getForObject("/ame/taskdag/verifyLogSql?startId=" + startId, String.class)).isEqualTo("ok");
        // After two errors appear, the extra second lets any unwanted error arrive too, so the
        // exact check below can catch it.
        await(() -> errorsOf(parserErrors, platform).size() >= 2);
        Thread.sleep(1000);

        // Each message names the task and the failing statement without its semicolon; the valid
        // statements of both rows are absent.
        assertThat(errorsOf(parserErrors, platform)).containsExactlyInAnyOrder(
                "taskId:hive, sql:insert into table x select from where", "taskId:gauss, sql:selec broken from");
        ((Logger) LoggerFactory.getLogger("DAG-PARSER-ERROR")).detachAppender(parserErrors);
    }

    /**
     * Keeps only the messages whose "snoop parse error, id:<id>," prefix names a task_log_delta
     * row of this platform, so errors from other runs are ignored. It returns the text from
     * "taskId:" on. The appender list is copied first because logging threads may still be adding
     * to it.
     */
    private List<String> errorsOf(ListAppender<ILoggingEvent> appender, String platform) {
        List<Long> ids = jdbc.queryForList("select id from task_log_delta where task_platform = ?", Long.class, platform);
        return List.copyOf(appender.list).stream().map(ILoggingEvent::getFormattedMessage)
                .filter(m -> ids.stream().anyMatch(id -> m.startsWith("snoop parse error, id:" + id + ",")))
                .map(m -> m.substring(m.indexOf("taskId:"))).collect(Collectors.toList());
    }

    @Test
    void dagStartWorksThroughTheDagOverKafka() throws InterruptedException {
        // Old it7- rows are cleared first, since the checks below select nodes and edges by
        // prefix.
        jdbc.update("delete from dag_script where script_id like 'it7-%'");
        jdbc.update("delete from dag_script_graph where src_id like 'it7-%'");
        String p = "it7-" + run + "-";
        String node = "insert into dag_script(script_id, is_root, is_leaf, script, script_type, datasource_name,"
                + " database_name, process_batch_no) values (?, ?, ?, ?, 'TASK', 'ds7', 'db7', 0)";
        // Each pair is {is_root, is_leaf}: iso is both, r1 and r2 are roots, d is in the middle
        // and l is the leaf.
        Map<String, boolean[]> nodes = Map.of("iso", new boolean[] {true, true}, "r1", new boolean[] {true, false},
                "r2", new boolean[] {true, false}, "d", new boolean[] {false, false}, "l", new boolean[] {false, true});
        // Table names use p with '-' turned into '_', so the statements stay valid SQL and the
        // messages can be matched by that text.
        nodes.forEach((name, rootLeaf) -> insert(node, p + name, rootLeaf[0], rootLeaf[1],
                "[{\"sql\":\"insert into table " + p.replace('-', '_') + name + " select 1\",\"sqlDialect\":\"HIVE\"}]"));
        // The edge to "missing" points at a node that does not exist, and the run must still
        // finish.
        for (String edge : new String[] {"r1 d", "r2 d", "d l", "r1 missing"}) {
            String[] srcDst = edge.split(" ");
            insert("insert into dag_script_graph(src_id, dst_id, process_batch_no) values (?, ?, 0)",
                    p + srcDst[0], p + srcDst[1]);
        }
        // Seconds modulo 1e9 fit in an int and differ between runs started in different seconds.
        int batch = (int) (System.currentTimeMillis() / 1000 % 1_000_000_000);

        assertThat(rest.getForObject("/ame/taskdag/start?processBatchNo=" + batch, String.class)).isEqualTo("ok");
        String batches = "select count(*) from dag_script where script_id like ? and process_batch_no = ?";
        // All five nodes must be stamped with the batch, including the isolated one.
        await(() -> jdbc.queryForObject(batches, Integer.class, p + "%", batch) == 5);

        // All four edges get the batch too, the dangling one included.
        assertThat(jdbc.queryForList("select process_batch_no from dag_script_graph where src_id like ?", Integer.class,
                p + "%")).containsOnly(batch).hasSize(4);
        List<JSONObject> sent = messages("insert into table " + p.replace('-', '_'));
        List<String> order = sent.stream().map(m -> m.getJSONObject("content").getJSONObject("task").getString("taskId"))
                .map(id -> id.substring(p.length())).collect(Collectors.toList());
        // iso is sent first and d, then l, last, with r1 and r2 in between in either order, so
        // each node follows all of its parents.
        assertThat(order).hasSize(5).startsWith("iso").endsWith("d", "l").contains("r1", "r2");
        assertThat(sent).allSatisfy(m -> assertThat(m.getJSONObject("content").getJSONObject("task"))
                .containsEntry("platform", "default"));
        // Every message after the first is on channel 0; the first one, iso's, is not checked.
        assertThat(sent.subList(1, 5)).allSatisfy(m -> assertThat(m.getIntValue("channel")).isZero());

        // a node already at this batch is skipped
        rest.getForObject("/ame/taskdag/start?processBatchNo=" + batch, String.class);
        // Nothing positive can be awaited here, so the test sleeps and then checks that no sixth
        // message appeared.
        Thread.sleep(3000);
        assertThat(messages("insert into table " + p.replace('-', '_'))).hasSize(5);
    }

    @Test
    void aReparsedScriptThatDropsItsOnlyParentMakesThatParentALeafAgain() throws Throwable {
        // a writes _a and b reads _a, so saving b makes a its parent, and a is then not a leaf.
        String p = "it7r-" + run + "-";
        String t = "it7r_" + run;
        saveScript(p + "a", "insert into table " + t + "_a select * from " + t + "_src");
        saveScript(p + "b", "insert into table " + t + "_b select * from " + t + "_a");
        String leaf = "select is_leaf from dag_script where script_id = ?";
        assertThat(jdbc.queryForObject(leaf, Boolean.class, p + "a")).isFalse();

        // Saving b again with a script that reads _other removes its only edge to a, and a must
        // become a leaf again.
        saveScript(p + "b", "insert into table " + t + "_b select * from " + t + "_other");
        assertThat(jdbc.queryForObject(leaf, Boolean.class, p + "a")).isTrue();
        jdbc.update("delete from dag_script where script_id like ?", p + "%");
    }

    private void saveScript(String taskId, String sql) throws Throwable {
        // The task id doubles as the base of the script's file name, and the datasource, database
        // and schema are fixed for all calls.
        scriptDagService.structureAndSave(taskId, List.of(SqlNode.builder().sql(sql).sqlDialect("HIVE").build()),
                taskId + ".sql", "ds7", "db7", "public", ScriptTypeEnum.TASK);
    }

    @Test
    void sqlDagKeepsEachStatementOfTheScript() {
        String t = "sd_" + run;
        // The second statement reads the table the first one writes, and both come from the same
        // path.
        sqlDagService.dagStructureAndSave(List.of("insert into table " + t + "_b select * from " + t + "_a",
                "insert into table " + t + "_c select * from " + t + "_b"), t + ".sql", "db7");

        // Each statement gets its own dag_sql row under the shared path, two in all.
        assertThat(jdbc.queryForObject("select count(*) from dag_sql where sql_path = ?", Integer.class, t + ".sql"))
                .isEqualTo(2);
    }
}
