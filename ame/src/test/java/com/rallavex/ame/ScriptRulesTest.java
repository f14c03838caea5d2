/*
 * Pins down the rules the Gauss script handler applies before the consume jobs send any SQL. Dated
 * table names in schemas such as stg_x, stg_a, sub_b and STT_C become MMDD (or MMDD_SEQ)
 * placeholders, while names in public are left alone. SET and SELECT ... AS statements leave the
 * script and become variables. The view consume endpoint sends upstream views first and gives each
 * connected group one channel. The first two tests call the handler directly; the third seeds
 * ame_dag_content rows, calls the endpoint, then reads the sent messages and the rows'
 * is_processed flags.
 */
package com.rallavex.ame;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.script.handler.TaskScriptProcessHandler;
import com.rallavex.ame.core.service.script.handler.TaskScriptProcessHandler.SqlSequentialResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The rules the consume jobs rest on: Gauss temp-table renaming, SET / SELECT-AS variables, view order and channels.
 */
class ScriptRulesTest extends DagJobsTestBase {

    @Autowired
    private TaskScriptProcessHandler handler;

    @Test
    void gaussDdlAndViewsRenameDatedTablesOfTempSchemasOnly() {
        // The schema comes from the last search_path: t_0312 becomes t_MMDD, t_0312_2 becomes
        // t_MMDD_SEQ, and t_1231_D loses its _D into t_MMDD. t_1301 stays, since month 13 is no
        // date, and after the switch to public p_0312 keeps its name.
        String ddl = "set search_path = stg_x; create table t_0312 (id int); comment on table t_0312 is 'c';"
                + " create table t_0312_2 (id int); alter table t_0312_2 add column x int; create table t_1231_D (id int);"
                + " create table t_1301 (id int); set search_path = public; create table p_0312 (id int);"
                + " comment on table p_0312 is 'kept';";
        // The result has one entry per statement in script order, with the separating semicolons
        // and surrounding spaces gone, and the set search_path statements kept as SQL.
        assertThat(handler.processGaussScriptToSql(ddl, "db", ScriptTypeEnum.DDL, null).getSqls()).containsExactly(
                "set search_path = stg_x", "create table t_MMDD (id int)", "comment on table t_MMDD is 'c'",
                "create table t_MMDD_SEQ (id int)", "alter table t_MMDD_SEQ add column x int", "create table t_MMDD (id int)",
                "create table t_1301 (id int)", "set search_path = public", "create table p_0312 (id int)",
                "comment on table p_0312 is 'kept'");

        // Here the schema prefix of each table reference decides the renaming. stg_a.v_0312 and
        // sub_b.s_0101_3 change while public.t_0229 stays, and public.w_0312 keeps its name even
        // though the STT_C table it reads becomes u_MMDD.
        String views = "create view stg_a.v_0312 as select * from sub_b.s_0101_3 join public.t_0229 on true;"
                + " create view public.w_0312 as select * from STT_C.u_1231_D;";
        assertThat(handler.processGaussScriptToSql(views, "db", ScriptTypeEnum.VIEW, null).getSqls()).containsExactly(
                "create view stg_a.v_MMDD as select * from sub_b.s_MMDD_SEQ join public.t_0229 on true",
                "create view public.w_0312 as select * from STT_C.u_MMDD");
    }

    @Test
    void setAndSelectAsBecomeVariablesAndLeaveTheScript() {
        // Only two statements should survive: begin, end, analyze and the bare select 1 vanish.
        // set v_day becomes a variable while set search_path stays SQL. Each SELECT ... AS column
        // becomes a variable with its quotes dropped and numbers as text, so 5 gives "5".
        String task = "begin; set v_day = '20240101'; set search_path = stg_x; select 'stg_a' as v_src_db, 5 as n;"
                + " analyze t1; select 'STT_b' as v_src_db, 'STT_c' as v_other;"
                + " insert into t_out select * from t_in where d = '${biz_date}'; select 1; end;";
        // The map fills ${biz_date}, so the insert is sent with '20240312'.
        SqlSequentialResult result = handler.processGaussScriptToSql(task, "db", ScriptTypeEnum.TASK,
                Map.of("biz_date", "20240312"));

        assertThat(result.getSqls()).containsExactly("set search_path = stg_x",
                "insert into t_out select * from t_in where d = '20240312'");
        // The second select 'STT_b' as v_src_db does not replace the first value, so v_src_db
        // stays stg_a, while v_other from that same statement is still added.
        assertThat(result.getVariables()).containsExactlyInAnyOrderEntriesOf(
                Map.of("v_day", "20240101", "v_src_db", "stg_a", "n", "5", "v_other", "STT_c"));
    }

    @Test
    void viewConsumeSendsUpstreamFirstAndGivesEachGroupOneChannel() {
        // Removes every unprocessed row, left by any run, so the consume works only on the ten
        // views inserted below.
        jdbc.update("delete from ame_dag_content where not is_processed");
        // a1 -> a2 -> a3 and a1 -> a3; b1 -> b2; c1 <-> c2 (a cycle); i1, i2, i3 read only tables
        String[][] views = {{"a1", "t"}, {"a2", "a1"}, {"a3", "a2", "a1"}, {"b2", "b1"}, {"b1", "t"}, {"c1", "c2"},
            {"c2", "c1"}, {"i1", "t"}, {"i2", "t"}, {"i3", "t"}};
        for (String[] view : views) {
            // Each input name gets the run suffix and quotes, and List.toString gives a JSON-like
            // array such as ["a1X", "tX"] for input_views. b2 is inserted before b1, so insert
            // order is not dependency order.
            List<String> inputs = List.of(view).subList(1, view.length).stream().map(v -> "\"" + v + run + "\"")
                    .collect(Collectors.toList());
            insert("insert into ame_dag_content(script, input_views, output_view, datasource_name, database_name,"
                    + " database_schema, script_type, is_processed) values (?, ?, ?, 'ds7', 'db7', 'public', 'GAUSS', false)",
                    "create view " + view[0] + run + " as select 1", inputs.toString(), view[0] + run);
        }
        String instance = "vc-" + run;

        // The response is ignored; the outcome is judged from the messages and the rows.
        rest.getForObject("/ame/view/consume?instanceId=" + instance, String.class);

        Map<String, JSONObject> sent = new HashMap<>();
        for (String[] view : views) {
            // Each view must be sent exactly once, found by its own script text.
            List<JSONObject> rows = messages("create view " + view[0] + run + " as");
            assertThat(rows).as(view[0]).hasSize(1);
            sent.put(view[0], rows.get(0));
        }
        // All ten rows of this run must end up marked processed, including the two views that form
        // a cycle.
        assertThat(jdbc.queryForList("select is_processed from ame_dag_content where output_view like ?", Boolean.class,
                "%" + run)).hasSize(10).containsOnly(true);
        // Message ids stand for send order: a1 before a2 before a3 shows that upstream views go
        // first, even though a3 also reads a1 directly.
        assertThat(List.of("a1", "a2", "a3").stream().map(v -> sent.get(v).getLongValue("id"))).isSorted();
        assertThat(sent.get("b1").getLongValue("id")).isLessThan(sent.get("b2").getLongValue("id"));
        assertThat(List.of("a2", "a3").stream().map(v -> sent.get(v).getInteger("channel")))
                .containsOnly(sent.get("a1").getInteger("channel"));
        assertThat(sent.get("b2").getInteger("channel")).isEqualTo(sent.get("b1").getInteger("channel"));
        assertThat(sent.get("c2").getInteger("channel")).isEqualTo(sent.get("c1").getInteger("channel"));
        // The three connected groups, the cycle c1/c2 among them, get channels 0, 1 and 2, one
        // each.
        assertThat(List.of("a1", "b1", "c1").stream().map(v -> sent.get(v).getInteger("channel")))
                .containsExactlyInAnyOrder(0, 1, 2);
        // The views that read only tables are spread over the same three channels.
        assertThat(List.of("i1", "i2", "i3").stream().map(v -> sent.get(v).getInteger("channel")))
                .containsExactlyInAnyOrder(0, 1, 2);
        // The instance gets three finish messages, and its view_consume node must be recorded as
        // SUCCESS.
        assertThat(finishMessages(instance)).hasSize(3);
        assertThat(nodeStatus(instance, "view_consume")).isEqualTo("SUCCESS");
    }
}
