/*
 * Checks HttpClientTool.get against real local servers. An HTTPS server whose certificate is in
 * the JVM trust store must be accepted, and one with an unknown certificate must be refused. A run
 * of non-200 answers must not use up the pooled connections. Each key store is a new self-signed
 * localhost certificate made by keytool under target/. Every server binds port 0 and then reports
 * the port it got.
 */
package com.rallavex.ame.common.util.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class HttpClientToolTest {

    private static final String PASSWORD = "changeit";

    /**
     * Static initializers run in textual order, so this file exists before the static block below
     * names it as the trust store.
     */
    private static final File TRUSTED = keyStore("trusted");

    static {
        // the shared client is built when HttpClientTool is first used, with the JVM's trust store
        System.setProperty("javax.net.ssl.trustStore", TRUSTED.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    }

    @Test
    void httpsTrustsOnlyCertificatesOfTheTrustStore() throws Exception {
        HttpsServer trusted = httpsServer(TRUSTED);
        // stranger gets its own new key pair, so its certificate chains to nothing in the trust
        // store.
        HttpsServer stranger = httpsServer(keyStore("stranger"));
        try {
            assertEquals("ok", HttpClientTool.get("https://localhost:" + trusted.getAddress().getPort() + "/"));
            // The handshake with the unknown certificate must fail, and get reports it as a
            // RuntimeException.
            assertThrows(RuntimeException.class,
                    () -> HttpClientTool.get("https://localhost:" + stranger.getAddress().getPort() + "/"));
        } finally {
            trusted.stop(0);
            stranger.stop(0);
        }
    }

    @Test
    void refusedGetsGiveTheirConnectionsBack() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            // Every path gets the body "ok", but only /ok gets status 200 and the rest get 500.
            // The refusals therefore come from the status alone.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort();
        try {
            // more refusals than the pool holds connections for one route
            for (int i = 0; i < 25; i++) {
                assertThrows(RuntimeException.class, () -> HttpClientTool.get(url + "/fail"));
            }
            // Passes only if the 25 refused calls released their connections. If they still held
            // them, the route would have none free.
            assertEquals("ok", HttpClientTool.get(url + "/ok"));
        } finally {
            server.stop(0);
        }
    }

    private static HttpsServer httpsServer(File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make the JDK use its defaults. The server
        // only needs the key managers to present its certificate.
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // 2 is the byte length of "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * A new self-signed certificate for localhost, made with the JDK's keytool.
     */
    private static File keyStore(String name) {
        File file = new File("target/" + name + ".p12").getAbsoluteFile();
        try {
            // Starting from no file makes keytool write a new store, because it refuses to add a
            // second entry under an alias that already exists.
            file.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            // A non-zero exit becomes an exception. For TRUSTED this happens during class
            // initialization, so the test class fails to load.
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            return file;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
