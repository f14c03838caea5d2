package com.rallavex.ame;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rallavex.ame.common.util.utils.HttpClientTool;
import com.rallavex.stub.bigmeta.BigMetaServer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The program as AmeApplication wires it, against PostgreSQL and Redis on localhost (bin/services), a Kafka broker
 * and the BigMeta stand-in started here, and its data folder under target/test-data.
 */
@SpringBootTest(classes = AmeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EmbeddedKafka(topics = {"ame-dml", "ame-ddl", "ame-dag"}, bootstrapServersProperty = "spring.kafka.bootstrap-servers")
public abstract class AmeTestSupport {

    protected static final BigMetaServer BIG_META = BigMetaServer.start(0);

    protected static final File DATA_DIR = new File("target/test-data").getAbsoluteFile();

    static {
        try {
            FileUtils.deleteDirectory(DATA_DIR);
            for (String dir : new String[] {"watch/parser", "watch/table", "watch/task", "watch/view", "tableDdl",
                    "batch/table/ingest", "batch/view/ingest", "batch/task/ingest"}) {
                FileUtils.forceMkdir(new File(DATA_DIR, dir));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected TestRestTemplate rest;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("sql.parser.bigMetaUrl", () -> bigMetaUrl());
        registry.add("ame.dataDir", DATA_DIR::getPath);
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
