/*
 * Exercises the folder-driven jobs of the running program. Most tests write files into the watch,
 * batch, tableDdl or cmb folders of the data directory, or call a job endpoint. They then poll
 * with await until the effect shows in the BigMeta stub's state, in Redis, in database rows or in
 * files moved on disk. Names carry the RUN suffix so matches skip what earlier runs left. Two
 * tests call the customization service and the task script handler beans directly.
 */
package com.rallavex.ame;

import static org.assertj.core.api.Assertions.assertThat;

import com.rallavex.ame.core.connector.file.customization.impl.DefaultCustomizationServiceImpl;
import com.rallavex.ame.core.connector.file.monitor.ScriptBaseInfo;
import com.rallavex.ame.core.service.cache.CacheRedisManager;
import com.rallavex.ame.core.service.script.handler.TaskScriptProcessHandler;
import com.rallavex.bigmeta.parse.enums.SqlDialect;

import java.io.File;
import java.net.Inet4Address;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The folder jobs with ingestion.type=direct: watched folders, batch folders, download, the CMB imports.
 */
class FolderJobsTest extends AmeTestSupport {

    @Resource
    private CacheRedisManager cacheRedisManager;

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    @Resource
    private DefaultCustomizationServiceImpl defaultCustomizationService;

    @Resource
    private TaskScriptProcessHandler taskScriptProcessHandler;

    @Test
    void watchedScriptsReachBigMetaAsLineageAndOtherFilesAreIgnored() throws Exception {
        // The .hql file is parsed and its set hivevar value is substituted into the partition
        // clause, as the dt check below shows.
        File script = write(new File(DATA_DIR, "watch/parser/hive_ds/dw/orders_" + RUN + ".hql"),
                "set hivevar:dt=20261201;\n"
                        + "insert overwrite table dw.orders_" + RUN + " partition (dt='${hivevar:dt}')\n"
                        + "select o.id from ods.orders o join ods.customers c on o.cid = c.id;");
        File ignored = write(new File(DATA_DIR, "watch/parser/hive_ds/dw/notes_" + RUN + ".txt"),
                "insert into dw.notes_" + RUN + " select 1");

        // Lineage reaches the stub asynchronously. Once the output table shows, both joined inputs
        // and the substituted partition must be there too.
        await(() -> bigMetaState().toJSONString().contains("rallavex.dw.dw.orders_" + RUN));
        String state = bigMetaState().toJSONString();
        assertThat(state).contains("rallavex.dw.ods.orders", "rallavex.dw.ods.customers", "dt='20261201'")
                .doesNotContain("notes_" + RUN);
        // Last-access keys combine this host's address with the file's absolute path. Only the
        // parsed file gets one, holding a positive long.
        String keyPrefix = "ame_script_parser_last_access:" + Inet4Address.getLocalHost().getHostAddress() + ":";
        assertThat(cacheRedisManager.get(keyPrefix + script.getPath(), Long.class)).isPositive();
        assertThat(cacheRedisManager.get(keyPrefix + ignored.getPath(), Long.class)).isNull();
        // the file that was there before the start is re-run by the compensate task
        await(() -> bigMetaState().toJSONString().contains("dw.compensated_" + RUN));
    }

    @Test
    void variableFilesAreStoredInRedis() throws Exception {
        // Each line is split at its first '=', so conn keeps host=a as its value. Keys are stored
        // in the ${key} form.
        write(new File(DATA_DIR, "watch/parser/global_variable.conf"), "etl_date=" + RUN + "\nconn=host=a\n");
        write(new File(DATA_DIR, "watch/parser/date_variable.conf"), "today=2026-12-10\n");

        // Earlier runs leave db_global_variable in Redis, so the wait accepts the map only once
        // etl_date equals this run's RUN.
        HashMap<?, ?> global = await(() -> {
            HashMap<?, ?> value = cacheRedisManager.get("db_global_variable", HashMap.class);
            return value != null && RUN.equals(value.get("${etl_date}")) ? value : null;
        });
        assertThat(global.get("${conn}")).isEqualTo("host=a");
        assertThat(await(() -> cacheRedisManager.get("db_date_variable", HashMap.class)).get("${today}"))
                .isEqualTo("2026-12-10");
        // The entry is also visible through StringRedisTemplate under the plain key name.
        assertThat(stringRedisTemplate.hasKey("db_global_variable")).isTrue();
    }

    @Test
    void watchedDdlTaskAndViewScriptsBecomeMessagesAndDagContent() throws Exception {
        // Each watched kind has its own folder and extension: table with .ddl, task with .sql and
        // view with .view, each under three name folders.
        write(new File(DATA_DIR, "watch/table/gds/db1/stg_sch/t_" + RUN + ".ddl"),
                "create table stg_sch.t_" + RUN + " (id int);");
        write(new File(DATA_DIR, "watch/task/gds/db1/sch/job_" + RUN + ".sql"),
                "insert into dw.sum_" + RUN + " select id from ods.orders;");
        write(new File(DATA_DIR, "watch/view/gds/db1/vsch/v_" + RUN + ".view"),
                "create view vsch.v_" + RUN + " as select id from ods.orders;");

        for (String table : new String[] {"stg_sch.t_", "dw.sum_"}) {
            String sql = "select count(*) from big_meta_ingestion_msg_record where msg_type = 'NORMAL' and status = 1"
                    + " and task_name = 'ame_common_global_ingestion' and msg like ?";
            // Requires exactly one NORMAL message with status 1 per name. A second message for the
            // same name would make the wait time out.
            await(() -> jdbc.queryForObject(sql, Long.class, "%" + table + RUN + "%") == 1);
        }
        // The view produces DAG content rather than a message. Its path gds/db1/vsch gives the
        // output name gds.vsch.vsch.v_RUN, with the schema folder in both middle positions, and
        // its inputs are qualified the same way.
        String inputViews = await(() -> jdbc.query("select input_views from ame_dag_content where output_view = ?",
                (rs, i) -> rs.getString(1), "gds.vsch.vsch.v_" + RUN).stream().findFirst().orElse(null));
        assertThat(inputViews).contains("gds.vsch.ods.orders");
    }

    @Test
    void batchFoldersBecomeScriptRowsAndMoveToFinish() throws Exception {
        // Each case names the batch folder kind, the file extension and the table its rows go to.
        // Two files per kind are written under ingest/gauss/gds/db1/sch1.
        String[][] cases = {{"table", "ddl", "table_script"}, {"view", "view", "view_script"},
            {"task", "sql", "task_script"}};
        for (String[] c : cases) {
            write(new File(DATA_DIR, "batch/" + c[0] + "/ingest/gauss/gds/db1/sch1/a_" + RUN + "." + c[1]), "select 1;");
            write(new File(DATA_DIR, "batch/" + c[0] + "/ingest/gauss/gds/db1/sch1/b_" + RUN + "." + c[1]), "select 2;");
        }
        // Counted before the starts. The check at the end asks for at least three more rows, not
        // an exact number.
        Long prepared = jdbc.queryForObject("select count(*) from data_prepare_task", Long.class);
        for (String[] c : cases) {
            assertThat(rest.getForObject("/ame/ingestionTask/" + c[0] + "/start", String.class)).isEqualTo("true");
        }
        for (String[] c : cases) {
            String sql = "select count(*) from " + c[2] + " where datasource_type = 'GAUSS' and datasource_name = 'gds'"
                    + " and database_name = 'db1' and schema_name = 'sch1' and script_name like ?";
            // Two rows per kind mean both files were stored, with type, names and schema taken
            // from their folders.
            await(() -> jdbc.queryForObject(sql, Long.class, "%_" + RUN + "." + c[1]) == 2);
            // Processed files move from ingest to finish and keep the rest of their path.
            File finish = new File(DATA_DIR, "batch/" + c[0] + "/finish/gauss/gds/db1/sch1/a_" + RUN + "." + c[1]);
            await(finish::exists);
        }
        await(() -> jdbc.queryForObject("select count(*) from data_prepare_task", Long.class) >= prepared + 3);
    }

    @Test
    void downloadCopiesThroughTheLocalFileServer() {
        File remote = write(new File(DATA_DIR, "remote/a.csv"), "a,b");
        File local = new File(DATA_DIR, "fileDir/local/a.csv");

        rest.getForObject("/ame/ingestionTask/ecs/download?remotePath={r}&localPath={l}", String.class,
                remote.getPath(), local.getPath());
        assertThat(local).hasContent("a,b");
        // the local path stays inside the local file folder (ingestion.rootDir.dir)
        rest.getForObject("/ame/ingestionTask/ecs/download?remotePath={r}&localPath={l}", String.class,
                remote.getPath(), "relative/a.csv");
        assertThat(new File(DATA_DIR, "fileDir/relative/a.csv")).hasContent("a,b");
        File outside = new File(DATA_DIR, "local/a.csv");
        // A local path that climbs out of fileDir gets 400, and nothing is written outside it.
        assertThat(rest.getForEntity("/ame/ingestionTask/ecs/download?remotePath={r}&localPath={l}", String.class,
                remote.getPath(), "../local/a.csv").getStatusCodeValue()).isEqualTo(400);
        assertThat(outside).doesNotExist();

        File missing = new File(DATA_DIR, "fileDir/local/missing.csv");
        // A missing remote file gives 500 and leaves no local file behind.
        assertThat(rest.getForEntity("/ame/ingestionTask/ecs/download?remotePath={r}&localPath={l}", String.class,
                new File(DATA_DIR, "remote/missing.csv").getPath(), missing.getPath()).getStatusCodeValue())
                .isEqualTo(500);
        assertThat(missing).doesNotExist();
    }

    @Test
    void cmbDdlDumpIsSplitIntoOneFilePerTable() throws Exception {
        // Sections are separated by the dashed @ line, and each sets its schema with SET
        // search_path. Expected output is one file per table at <schema>/<schema>__<table>.ddl,
        // starting with that section's SET line. The third section's schema climbs with ../
        // segments.
        write(new File(DATA_DIR, "tableDdl/cmb_" + RUN + "/dump.txt"),
                "SET search_path = sch_a;\nCREATE  TABLE  t_a (\n id int\n);\n@--------------------@"
                        + "SET search_path = sch_b;\nCREATE  TABLE  t_b (\n id int\n);\n@--------------------@"
                        + "SET search_path = ../../../escaped_" + RUN + ";\nCREATE  TABLE  t_c (\n id int\n);\n");

        assertThat(rest.getForObject("/ame/taskdag/cmbDdlStart", String.class)).isEqualTo("ok");
        File ingest = new File(DATA_DIR, "batch/table/ingest/cmb_" + RUN);
        await(() -> new File(ingest, "sch_a/sch_a__t_a.ddl").exists() && new File(ingest, "sch_b/sch_b__t_b.ddl").exists());
        assertThat(new File(ingest, "sch_b/sch_b__t_b.ddl")).content().startsWith("SET search_path = sch_b;");
        // A fixed pause gives the third section time to be handled before checking that no
        // escaped_ folder appeared in batch or in the data directory.
        Thread.sleep(500);
        assertThat(new File(DATA_DIR, "batch/escaped_" + RUN)).doesNotExist();
        assertThat(new File(DATA_DIR, "escaped_" + RUN)).doesNotExist();
    }

    @Test
    void cmbJobsBecomeGaussTaskScriptsWithTheirVariables() throws Exception {
        // cmb_job_script is emptied and the S1 and S2 scripts are replaced, so rows of earlier
        // runs cannot join into this run's tasks.
        jdbc.update("delete from cmb_job_script");
        String a = "JOB_" + RUN + "_A";
        String b = "JOB_" + RUN + "_B";
        String c = "JOB_" + RUN + "_C";
        write(new File(DATA_DIR, "cmb/script/gsa/app1/job_a.sql"), "insert into dw.t1 select * from ods.s1;");
        write(new File(DATA_DIR, "cmb/script/gsc/app2/job_b.sql"), "insert into dw.t2 select * from ods.s2;");
        jdbc.update("insert into cmb_job_script (etl_job_id, script_id) values (?, 'S1'), (?, 'S2'), (?, 'S1')", a, b, c);
        jdbc.update("delete from cmb_script where script_id in ('S1', 'S2')");
        jdbc.update("insert into cmb_script (script_id, server_id, script_name, script_path) values "
                + "('S1', 'SRV_" + RUN + "', 'job_a.sql', '/etl/script/app1'), ('S2', 'SRV_" + RUN + "', 'job_b.sql', '/etl/script/app2')");
        // Jobs A and C share script S1. The expected rows tie ETLSERVERN21 to folder and
        // datasource gsa, and ETLSERVERN22 to folder gsc with datasource gsc1. Job C on
        // UNKNOWN_NODE yields no task script, hence two rows.
        jdbc.update("insert into cmb_job (etl_job_id, node_id, job_path, job_name, group_name, cmd_name) values "
                + "(?, 'ETLSERVERN21', 'run.py etl_date=20261201 env=dev', 'job a', 'GRP_1', 'RUN.PY'),"
                + "(?, 'ETLSERVERN22', 'run.py', 'job b', 'GRP_2', 'RUN.PY'),"
                + "(?, 'UNKNOWN_NODE', 'run.py', 'job c', 'GRP_1', 'RUN.PY')", a, b, c);
        // Server-level variables env=prod and region=cn. Job A's own env=dev from its job_path
        // wins over prod, but A still gets region. Job B, with no arguments, gets env=prod.
        jdbc.update("insert into cmb_variable (cmd_id, group_name, variable_name, variable_value) values "
                + "('SRV_" + RUN + "', 'GRP', 'env', 'prod'), ('SRV_" + RUN + "', 'GRP', 'region', 'cn')");
        Long prepared = jdbc.queryForObject("select count(*) from data_prepare_task where task_type = 'TASK'", Long.class);

        assertThat(rest.getForObject("/ame/taskdag/cmbStart?startJobId=JOB_" + RUN, String.class)).isEqualTo("ok");
        // A new TASK row in data_prepare_task signals that the import finished.
        await(() -> jdbc.queryForObject("select count(*) from data_prepare_task where task_type = 'TASK'", Long.class) > prepared);
        List<String> rows = jdbc.query("select task_id || ' ' || datasource_type || ' ' || datasource_name || ' ' || "
                + "script_content || ' ' || script_variables from task_script where task_id like ? order by task_id",
                (rs, i) -> rs.getString(1), "JOB_" + RUN + "%");
        assertThat(rows).hasSize(2);
        assertThat(rows.get(0)).startsWith(a + " GAUSS gsa insert into dw.t1")
                .contains("\"env\":\"dev\"", "\"region\":\"cn\"", "\"etl_date\":\"20261201\"");
        assertThat(rows.get(1)).startsWith(b + " GAUSS gsc1 insert into dw.t2").contains("\"env\":\"prod\"");
    }

    @Test
    void scriptPathGivesDatasourceDatabaseSchemaAndTask() {
        String root = DATA_DIR.getPath();
        // With a type folder first, the path yields that type, then datasource, database and
        // schema. The task id joins datasource, schema and file base name with double underscores.
        ScriptBaseInfo gauss = defaultCustomizationService.getScriptBaseInfo(root,
                new File(root, "gauss/gds/db1/sch1/job.sql"));
        assertThat(gauss).extracting("datasourceType", "datasourceName", "databaseName", "schemaName", "taskId")
                .containsExactly("GAUSS", "gds", "db1", "sch1", "gds__sch1__job");
        // Without a type folder the type comes out HIVE, and the database name equals the schema
        // folder rather than db1.
        ScriptBaseInfo hive = defaultCustomizationService.getScriptBaseInfo(root, new File(root, "hds/db1/sch1/job.hql"));
        assertThat(hive).extracting("datasourceType", "datasourceName", "databaseName", "schemaName")
                .containsExactly("HIVE", "hds", "sch1", "sch1");
    }

    @Test
    void hiveScriptIsCleanedSubstitutedAndSplit() {
        // Covers several cleanup cases at once: a line comment, a set hivevar whose value is
        // substituted, and a set of a job property that yields no statement. It also covers
        // ${etl_date} from the passed map, a trailing block comment, a semicolon inside quotes
        // that must not split, and a last statement with no semicolon.
        String script = "-- comment\nset hivevar:dt=20261201;\nset mapred.job.name=x;\n"
                + "insert into dw.a select '${hivevar:dt}', '${etl_date}' from ods.b; /* block */\n"
                + "insert into dw.c select 'x;y' from ods.d";
        List<String> sqls = taskScriptProcessHandler.processHiveScriptToSql(script, "dw", SqlDialect.HIVE,
                Collections.singletonMap("etl_date", "2026-12-01")).getSqls();
        assertThat(sqls).containsExactly("insert into dw.a select '20261201', '2026-12-01' from ods.b",
                "insert into dw.c select 'x;y' from ods.d");
    }
}
