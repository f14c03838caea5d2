/*
 * Drives each DAG node job from its /ame endpoint against the live database and the BigMeta stub
 * server. Each test inserts rows whose names carry the per-instance run suffix and calls the
 * endpoint with a new instanceId. It then waits through untilNode until the stub reports that node
 * as SUCCESS, and only then checks results. In these tests GAUSS and HIVE rows end with
 * process_status 1 and ORACLE rows with 2. Ingestion messages are read back by matching text
 * inside their msg JSON.
 */
package com.rallavex.ame;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The jobs of DagNodeStatusController (/ame/...), each from its endpoint.
 */
class DagNodeStatusJobsTest extends DagJobsTestBase {

    /**
     * The placeholders are datasource type, table name and script text. Datasource, database and
     * schema are fixed at ds7, db7 and public.
     */
    private static final String TABLE_SCRIPT = "insert into table_script(datasource_type, datasource_name, database_name,"
            + " schema_name, table_name, script_storage_type, script_content, table_status)"
            + " values (?, 'ds7', 'db7', 'public', ?, 'CONTENT', ?, 'ADD')";

    @Test
    void prepareMarksTheTypesRowsProcessed() {
        // A type unique to this instance keeps rows of earlier runs out of the job.
        String type = "PREP_" + run;
        // With no unprocessed row of this type the endpoint answers "error". The same answer
        // returns at the end, once both rows are marked 1.
        assertThat(rest.getForObject("/ame/prepare?sqlType=" + type, String.class)).isEqualTo("error");
        Long a = insert("insert into data_prepare_task(task_type, task_name) values (?, 'a')", type);
        Long b = insert("insert into data_prepare_task(task_type, task_name) values (?, 'b')", type);

        assertThat(rest.getForObject("/ame/prepare?sqlType=" + type, String.class)).isEqualTo("ok");
        assertThat(status("data_prepare_task", a)).isEqualTo(1);
        assertThat(status("data_prepare_task", b)).isEqualTo(1);
        assertThat(rest.getForObject("/ame/prepare?sqlType=" + type, String.class)).isEqualTo("error");
    }

    @Test
    void ddlCollectionSendsOneMessagePerTableScript() throws InterruptedException {
        Long a = insert(TABLE_SCRIPT, "GAUSS", "ta_" + run, "create table public.ta_" + run + " (id int);");
        Long b = insert(TABLE_SCRIPT, "GAUSS", "tb_" + run, "create table public.tb_" + run + " (id int, v text);");
        // The ORACLE row is the one expected to end at status 2 and send no message.
        Long bad = insert(TABLE_SCRIPT, "ORACLE", "tx_" + run, "create table tx_" + run + " (id int);");
        String instance = "ddl-" + run;

        rest.getForObject("/ame/ddl/collection?instanceId=" + instance, String.class);
        untilNode(instance, "ddl_collection");

        assertThat(List.of(status("table_script", a), status("table_script", b), status("table_script", bad)))
                .containsExactly(1, 1, 2);
        for (String table : new String[] {"ta_" + run, "tb_" + run}) {
            // Matching the name followed by " (" stops one table's lookup from also catching a
            // longer name that starts with it.
            List<JSONObject> rows = messages("create table public." + table + " (");
            assertThat(rows).hasSize(1);
            assertThat(rows.get(0).getIntValue("status")).isEqualTo(1);
            assertThat(rows.get(0)).containsEntry("msg_type", "NORMAL").containsEntry("task_name", "ame_common_global_ingestion");
            // Each table message lands on one of the three channels, 0 to 2.
            assertThat(rows.get(0).getIntValue("channel")).isBetween(0, 2);
            assertThat(rows.get(0).getJSONObject("content").getJSONObject("task").getString("taskName")).isEqualTo(table);
        }
        assertThat(messages("create table tx_" + run)).isEmpty();
        // The job sends one finish message per channel carrying the instanceId, so exactly
        // channels 0, 1 and 2 appear.
        assertThat(finishMessages(instance).stream().map(m -> m.getInteger("channel")))
                .containsExactlyInAnyOrder(0, 1, 2);
    }

    @Test
    void viewPreprocessPutsTheViewsIntoDagContent() throws InterruptedException {
        String sql = "insert into view_script(datasource_type, datasource_name, database_name, schema_name, table_name,"
                + " script_storage_type, script_content, table_status) values (?, 'ds7', 'db7', 'public', ?, 'CONTENT', ?, 'ADD')";
        Long v1 = insert(sql, "GAUSS", "v1_" + run, "create view public.v1_" + run + " as select id from public.t_" + run + ";");
        Long v2 = insert(sql, "GAUSS", "v2_" + run, "create view public.v2_" + run + " as select a.id from public.v1_" + run
                + " a join public.u_" + run + " b on a.id = b.id;");
        // An empty script still ends at status 1 but yields no DAG content row, which is why the
        // count below waits for 2.
        Long empty = insert(sql, "GAUSS", "ve_" + run, "");
        Long bad = insert(sql, "ORACLE", "vx_" + run, "create view vx_" + run + " as select 1;");
        String instance = "vp-" + run;

        rest.getForObject("/ame/view/preprocess?instanceId=" + instance, String.class);
        untilNode(instance, "view_preprocess");
        // Waits until both view rows exist in ame_dag_content, matched by the run suffix at the
        // end of output_view.
        await(() -> jdbc.queryForObject("select count(*) from ame_dag_content where output_view like ?",
                Integer.class, "%" + run) == 2);

        assertThat(List.of(status("view_script", v1), status("view_script", v2), status("view_script", empty),
                status("view_script", bad))).containsExactly(1, 1, 1, 2);
        // Each row joins input_views, output_view and script in SQL. Names take the form
        // datasource.database.schema.table, inputs keep their order in the query, and the script
        // loses its trailing semicolon.
        List<String> rows = jdbc.queryForList("select input_views || ' > ' || output_view || ' : ' || script"
                + " from ame_dag_content where output_view like ? order by output_view", String.class, "%" + run);
        assertThat(rows).containsExactly(
                "[\"ds7.db7.public.t_" + run + "\"] > ds7.db7.public.v1_" + run + " : create view public.v1_" + run
                        + " as select id from public.t_" + run,
                "[\"ds7.db7.public.v1_" + run + "\",\"ds7.db7.public.u_" + run + "\"] > ds7.db7.public.v2_" + run
                        + " : create view public.v2_" + run + " as select a.id from public.v1_" + run
                        + " a join public.u_" + run + " b on a.id = b.id");
    }

    @Test
    void taskConsumeSendsTheTasksWithTheirVariablesAndUpsertsThem() throws InterruptedException {
        String platform = "p" + run;
        // biz_date is defined only for this platform, so both scripts resolve ${biz_date} from it.
        jdbc.update("insert into task_variable(task_platform, var_key, var_value) values (?, 'biz_date', '20240312')",
                platform);
        String sql = "insert into task_script(datasource_type, datasource_name, database_name, schema_name, task_id,"
                + " task_platform, task_name, task_status, script_storage_type, script_content, script_variables)"
                + " values (?, 'ds7', 'db7', 'public', ?, ?, ?, 'ADD', 'CONTENT', ?, ?)";
        // The Gauss task's variables hold k1 and a job_exec_cmd. The message is expected to carry
        // k1 plus a=1 and b=2, taken from the command's key=value arguments.
        Long gauss = insert(sql, "GAUSS", "g-" + run, platform, "gauss task", "insert into public.o_" + run
                + " select * from public.i where d = '${biz_date}';", "{\"k1\":\"v1\",\"job_exec_cmd\":\"run.sh a=1 b=2\"}");
        Long hive = insert(sql, "HIVE", "h-" + run, platform, "hive task", "insert into table ho_" + run
                + " select * from hi where d = ${biz_date};", null);
        Long bad = insert(sql, "ORACLE", "x-" + run, platform, "bad task", "select 1", null);
        // A stored copy of the Hive task with content old exists beforehand. The job must
        // overwrite that row, while the Gauss task's row is newly added.
        jdbc.update("insert into task_script_all(task_id, task_platform, script_content) values (?, ?, 'old')",
                "h-" + run, platform);
        String instance = "tc-" + run;

        rest.getForObject("/ame/task/consume?instanceId=" + instance, String.class);
        untilNode(instance, "task_consume");

        assertThat(List.of(status("task_script", gauss), status("task_script", hive), status("task_script", bad)))
                .containsExactly(1, 1, 2);
        JSONObject g = messages("insert into public.o_" + run).get(0).getJSONObject("content");
        // Substitution keeps the quotes of the Gauss script and leaves the Hive value bare, each
        // as in its source text.
        assertThat(g.getJSONArray("sqlNodes").getJSONObject(0).getString("sql")).endsWith("where d = '20240312'");
        assertThat(g.getJSONObject("variables")).containsEntry("k1", "v1").containsEntry("a", "1").containsEntry("b", "2");
        assertThat(g.getJSONObject("task")).containsEntry("taskId", "g-" + run).containsEntry("platform", platform);
        JSONObject h = messages("insert into table ho_" + run).get(0).getJSONObject("content");
        assertThat(h.getJSONArray("sqlNodes").getJSONObject(0).getString("sql")).endsWith("where d = 20240312");
        // task_script_all keeps the raw scripts, with placeholders and semicolons, and holds no
        // row for the ORACLE task.
        assertThat(jdbc.queryForList("select task_id || ' ' || script_content from task_script_all"
                + " where task_platform = ? order by task_id", String.class, platform)).containsExactly(
                "g-" + run + " insert into public.o_" + run + " select * from public.i where d = '${biz_date}';",
                "h-" + run + " insert into table ho_" + run + " select * from hi where d = ${biz_date};");
        // Three finish messages, one per channel as in the DDL test.
        assertThat(finishMessages(instance)).hasSize(3);
    }

    @Test
    void contentDeleteRemovesTheProcessedDagContent() throws InterruptedException {
        // Only is_processed decides deletion; script and input_views are filler.
        String sql = "insert into ame_dag_content(script, input_views, output_view, is_processed) values ('x', '[]', ?, ?)";
        insert(sql, "done1_" + run, true);
        insert(sql, "done2_" + run, true);
        Long open = insert(sql, "open_" + run, false);
        String instance = "cd-" + run;

        rest.getForObject("/ame/content/delete?instanceId=" + instance, String.class);
        untilNode(instance, "content_delete");

        // In LIKE the underscore matches any single character, so the pattern covers all three
        // rows of this run. Only the unprocessed row remains.
        assertThat(jdbc.queryForList("select id from ame_dag_content where output_view like ?", Long.class, "%_" + run))
                .containsExactly(open);
        // The leftover row is deleted so it stays out of later runs.
        jdbc.update("delete from ame_dag_content where id = ?", open);
    }
}
