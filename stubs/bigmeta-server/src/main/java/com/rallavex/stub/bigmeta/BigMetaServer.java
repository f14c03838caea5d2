/*
 * Stand-in for the BigMeta platform server (the real one can't be had). A small HTTP server on the JDK's HttpServer
 * that serves a registry read from bigmeta-registry.properties and keeps what the program sends it:
 *   GET  /api/task/queryIngestionTaskName?taskType=&datasourceCode=  -> the task name as plain text (404 if unknown)
 *   GET  /api/task/queryChannelCnt?taskType=                         -> {"data":N}
 *   POST /api/taskInstance/dag/node/modify {status,instanceId,nodeType} -> stored per instance, {"success":true}
 *   POST /api/lineage/report {traceId,datasourceName,scriptPath,lineages:[..]} -> appended as posted, {"success":true}
 *   GET  /api/stub/state                                             -> everything it holds, as JSON
 */
package com.rallavex.stub.bigmeta;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BigMetaServer {

    private static final String REGISTRY = "bigmeta-registry.properties";
    private static final String TASK_NAME_PREFIX = "taskName.";
    private static final String JSON_TYPE = "application/json";
    private static final String TEXT_TYPE = "text/plain";

    private final Map<String, String> taskNames = new TreeMap<>();
    private final int channelCnt;
    /** instanceId -> (nodeType -> status); guarded by this. */
    private final Map<String, Map<String, String>> dagNodes = new LinkedHashMap<>();
    /** Each posted lineage report, as posted; guarded by this. */
    private final List<Object> lineages = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService executor;

    private BigMetaServer(int port) throws IOException {
        Properties registry = new Properties();
        try (InputStream in = BigMetaServer.class.getClassLoader().getResourceAsStream(REGISTRY)) {
            if (in == null) {
                throw new IOException("resource not found: " + REGISTRY);
            }
            registry.load(in);
        }
        for (String key : registry.stringPropertyNames()) {
            if (key.startsWith(TASK_NAME_PREFIX)) {
                taskNames.put(key.substring(TASK_NAME_PREFIX.length()), registry.getProperty(key).trim());
            }
        }
        channelCnt = Integer.parseInt(registry.getProperty("channelCnt", "3").trim());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "bigmeta-stub-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on localhost; port 0 takes any free port (see {@link #getPort()}). */
    public static BigMetaServer start(int port) {
        try {
            BigMetaServer stub = new BigMetaServer(port);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Port from the first argument, else system property bigmeta.port, else 8081; blocks until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("bigmeta.port", 8081);
        BigMetaServer stub = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("BigMeta stand-in listening on http://localhost:" + stub.getPort());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            switch (route) {
                case "GET /api/task/queryIngestionTaskName":
                    String code = query(ex).get("datasourceCode");
                    String taskName = code == null ? null : taskNames.get(code);
                    if (taskName == null) {
                        send(ex, 404, TEXT_TYPE, "unknown datasourceCode: " + code);
                    } else {
                        send(ex, 200, TEXT_TYPE, taskName);
                    }
                    break;
                case "GET /api/task/queryChannelCnt":
                    send(ex, 200, JSON_TYPE, "{\"data\":" + channelCnt + "}");
                    break;
                case "POST /api/taskInstance/dag/node/modify":
                    JSONObject node = JSON.parseObject(jsonBody(ex));
                    synchronized (this) {
                        dagNodes.computeIfAbsent(String.valueOf(node.getString("instanceId")), k -> new LinkedHashMap<>())
                                .put(String.valueOf(node.getString("nodeType")), node.getString("status"));
                    }
                    send(ex, 200, JSON_TYPE, "{\"success\":true}");
                    break;
                case "POST /api/lineage/report":
                    Object report = JSON.parse(jsonBody(ex), Feature.OrderedField);
                    synchronized (this) {
                        lineages.add(report);
                    }
                    send(ex, 200, JSON_TYPE, "{\"success\":true}");
                    break;
                case "GET /api/stub/state":
                    send(ex, 200, JSON_TYPE, state());
                    break;
                default:
                    send(ex, 404, JSON_TYPE, "{\"success\":false,\"message\":\"no route: " + route + "\"}");
            }
        } catch (JSONException e) {
            send(ex, 400, JSON_TYPE, JSON.toJSONString(Map.of("success", false, "message", String.valueOf(e))));
        } catch (RuntimeException e) {
            send(ex, 500, JSON_TYPE, JSON.toJSONString(Map.of("success", false, "message", String.valueOf(e))));
        }
    }

    private synchronized String state() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("taskNames", taskNames);
        state.put("channelCnt", channelCnt);
        state.put("dagNodes", dagNodes);
        state.put("lineages", lineages);
        return JSON.toJSONString(state, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String jsonBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (body.isBlank() || "null".equals(body.trim())) {
                throw new JSONException("empty body");
            }
            return body;
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
