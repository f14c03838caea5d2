/*
 * Starts the program with database-backed ingestion, the global variable switch open and the
 * plug-in file server, and checks three effects of that setup. Script files written under watch/
 * turn into script rows. global_variable.conf turns into task_variable rows and a cache for the
 * platform. The download endpoint copies a file through the plug-in. The static block prepares the
 * data directory, the conf file and the libs/ jars when the class is initialized, before any test
 * instance exists.
 */
package com.rallavex.ame;

import static org.assertj.core.api.Assertions.assertThat;

import com.rallavex.ame.core.service.cache.GlobalVariableCache;
import com.rallavex.ame.custom.classloader.CustomClassLoader;

import java.io.File;
import java.io.IOException;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * The program started with ingestion.type=db, the global variable switch open, and the ame-server plug-in as its
 * file server, found in libs/ through CustomClassLoader as AmeApplication.main sets it up.
 */
@TestPropertySource(properties = {"ame.dataDir=${user.dir}/target/test-data-db", "ingestion.type=db",
    "connector.file.globalVariableIngestSwitch=open", "connector.file.globalVariablePlatform=" + TableIngestionAndPluginTest.PLATFORM,
    "spi.fileServer.type=MY_LOCAL"})
class TableIngestionAndPluginTest extends AmeTestSupport {

    // Made absolute so it is the same directory as ame.dataDir, which resolves to
    // ${user.dir}/target/test-data-db.
    private static final File DB_DATA_DIR = new File("target/test-data-db").getAbsoluteFile();

    // Used in the property above, so the variables read from the conf file belong to this
    // platform.
    static final String PLATFORM = "plugin_test";

    static {
        makeDataDir(DB_DATA_DIR);
        // The blank line adds no row, and conn=host=a gives key conn and value host=a, so only the
        // first '=' separates key from value; three rows are expected in all.
        write(new File(DB_DATA_DIR, "global_variable.conf"), "etl_date=20261201\n\nconn=host=a\ntoken=YWJjZA==\n");
        try {
            // libs/ sits at the root of the test classpath. Only .jar files are copied from the
            // sibling ame-server/target build directory.
            File libs = new File(ClassLoader.getSystemClassLoader().getResource("").getPath(), "libs");
            FileUtils.copyDirectory(new File("../ame-server/target"), libs, file -> file.getName().endsWith(".jar"));
        } catch (IOException e) {
            // A failed copy stops class initialization, so no test runs without the plug-in jars.
            throw new IllegalStateException(e);
        }
        // The loader delegates to the system loader and adds the copied jars. As the thread's
        // context loader, it lets lookups through that loader find the plug-in.
        CustomClassLoader customClassLoader = new CustomClassLoader(ClassLoader.getSystemClassLoader());
        customClassLoader.addJarsFromDirectory(ClassLoader.getSystemClassLoader().getResource("").getPath() + "libs");
        Thread.currentThread().setContextClassLoader(customClassLoader);
    }

    @Resource
    private GlobalVariableCache globalVariableCache;

    @Test
    void watchedScriptsBecomeScriptRows() throws Exception {
        write(new File(DB_DATA_DIR, "watch/table/gds/db1/sch1/t_" + RUN + ".ddl"), "create table sch1.t (id int);");
        write(new File(DB_DATA_DIR, "watch/task/gds/db1/sch1/job_" + RUN + ".sql"), "insert into a select * from b;");
        write(new File(DB_DATA_DIR, "watch/view/gds/db1/sch1/v_" + RUN + ".view"), "create view v as select 1;");

        for (String table : new String[] {"table_script", "task_script", "view_script"}) {
            String sql = "select count(*) from " + table + " where datasource_name = 'gds' and schema_name = 'sch1'"
                    + " and script_name like ? and process_status = 0";
            // Each kind must yield exactly one row for gds/sch1 whose process_status is still 0.
            await(() -> jdbc.queryForObject(sql, Long.class, "%_" + RUN + ".%") == 1);
        }
    }

    @Test
    void globalVariablesFileReplacesThePlatformRows() {
        // Exactly three rows for the platform means the file replaces the platform's rows rather
        // than adding to them.
        assertThat(jdbc.queryForObject("select count(*) from task_variable where task_platform = ?", Long.class,
                PLATFORM)).isEqualTo(3);
        assertThat(globalVariableCache.getCache(PLATFORM))
                .containsEntry("etl_date", "20261201").containsEntry("conn", "host=a").containsEntry("token", "YWJjZA==")
                .hasSize(3);
    }

    @Test
    void downloadCopiesThroughThePlugin() {
        File remote = write(new File(DB_DATA_DIR, "remote/b.csv"), "c,d");
        File local = new File(DB_DATA_DIR, "fileDir/local/b.csv");

        // The two paths go in as URI template variables, so Spring encodes them.
        rest.getForObject("/ame/ingestionTask/ecs/download?remotePath={r}&localPath={l}", String.class,
                remote.getPath(), local.getPath());
        // Matching content shows the copy went through the MY_LOCAL file server.
        assertThat(local).hasContent("c,d");
    }
}
