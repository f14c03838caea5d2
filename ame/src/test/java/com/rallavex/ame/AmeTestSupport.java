package com.rallavex.ame;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rallavex.ame.common.util.utils.HttpClientTool;
import com.rallavex.stub.bigmeta.BigMetaServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * The program as AmeApplication wires it, against PostgreSQL and Redis on localhost (bin/services), a Kafka broker
 * and the BigMeta stand-in started here, and its data folder under target/test-data.
 */
@SpringBootTest(classes = AmeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestPropertySource(properties = "ame.dataDir=${user.dir}/target/test-data")
@EmbeddedKafka(topics = {"ame-dml", "ame-ddl", "ame-dag"}, bootstrapServersProperty = "spring.kafka.bootstrap-servers")
public abstract class AmeTestSupport {

    // Static, so the stub is listening before the Spring context reads its URL. Port 0 picks a
    // free port.
    protected static final BigMetaServer BIG_META = BigMetaServer.start(0);

    protected static final File DATA_DIR = new File("target/test-data").getAbsoluteFile();

    /**
     * Tells this run's tables and tasks from those that earlier runs left in the database.
     */
    protected static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    static {
        // Deletes data left by earlier runs and creates the folders the program watches, before
        // the context starts.
        makeDataDir(DATA_DIR);
        // there before the program starts: its compensate task picks it up
        write(new File(DATA_DIR, "watch/parser/early_ds/dw/early_job.hql"),
                "insert into dw.compensated_" + RUN + " select * from ods.early_src");
    }

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    // Wipes dataDir entirely, then recreates the watch, DDL and batch folders empty.
    protected static void makeDataDir(File dataDir) {
        try {
            FileUtils.deleteDirectory(dataDir);
            for (String dir : new String[] {"watch/parser", "watch/table", "watch/task", "watch/view", "tableDdl",
                    "batch/table/ingest", "batch/view/ingest", "batch/task/ingest"}) {
                FileUtils.forceMkdir(new File(dataDir, dir));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static File write(File file, String content) {
        try {
            FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
            return file;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls for at most a minute until the supplier gives something other than null or false.
     */
    protected static <T> T await(Supplier<T> supplier) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        T value = supplier.get();
        // Only null and Boolean.FALSE keep it polling; any other value, including 0 or "", ends
        // the wait.
        while (value == null || Boolean.FALSE.equals(value)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // Polls every 200 ms until 60 s have passed, then throws AssertionError.
            Thread.sleep(200);
            value = supplier.get();
        }
        return value;
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // The supplier runs when the property is read, so it gets the stub's actual port.
        registry.add("sql.parser.bigMetaUrl", () -> bigMetaUrl());
    }

    protected static String bigMetaUrl() {
        return "http://localhost:" + BIG_META.getPort();
    }

    /**
     * What the BigMeta stand-in stored: taskNames, channelCnt, dagNodes, lineages.
     */
    protected static JSONObject bigMetaState() {
        return JSON.parseObject(HttpClientTool.get(bigMetaUrl() + "/api/stub/state"));
    }
}
