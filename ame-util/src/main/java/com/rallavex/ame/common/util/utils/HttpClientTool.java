/*
 * Builds one shared pooled HTTP client when the class loads and offers blocking GET and JSON POST
 * helpers that return the response body as a string. The static block calls init with "TLS", which
 * assembles a retry handler, an SSL context, a socket factory registry for http and https, default
 * timeouts and a pooling connection manager, then stores the built client in a static field that
 * getInstance returns. get and postJson both execute through that client, turn any status other
 * than 200 into a RuntimeException, read the body, and release the response and request in close.
 */
package com.rallavex.ame.common.util.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientTool.class);

    /**
     * The retry handler refuses once executionCount exceeds this, so a failing idempotent request
     * runs at most four times: executions 1 to 3 are retried and the fourth is not.
     */
    private static final Integer HTTPCLIENT_RETRY_TIMES = 3;
    /**
     * Timeouts are in milliseconds: waiting for a pooled connection is limited to 10 s, opening a
     * connection to 15 s, and inactivity while reading to 10 s.
     */
    private static final Integer HTTPCLIENT_REQUEST_TIMEOUT = 10000;
    private static final Integer HTTPCLIENT_CONNECT_TIMEOUT = 15000;
    private static final Integer HTTPCLIENT_SOCKET_TIMEOUT = 10000;
    /**
     * Pool limits: at most 20 connections to any one route and 200 across all routes.
     */
    private static final Integer HTTPCLIENT_MAX_PER_ROUTE = 20;
    private static final Integer HTTPCLIENT_MAX_TOTAL = 200;

    /**
     * Written by init and read by every request through getInstance; each call to init replaces
     * it.
     */
    private static CloseableHttpClient httpClient;

    static {
        // TLS: the newest protocol version that both sides support
        HttpClientTool.init("TLS");
    }

    public static void init(String protocol) {
        // Errors where retrying cannot help are never retried: interrupted or timed-out I/O,
        // unknown host, and SSL failures.
        HttpRequestRetryHandler myRetryHandler = (exception, executionCount, context) -> {
            if (executionCount > HTTPCLIENT_RETRY_TIMES) {
                return false;
            }
            if (exception instanceof InterruptedIOException) {
                return false;
            }
            if (exception instanceof UnknownHostException) {
                return false;
            }
            if (exception instanceof SSLException) {
                return false;
            }

            HttpClientContext clientContext = HttpClientContext.adapt(context);
            HttpRequest request = clientContext.getRequest();
            // A request that carries a body, such as the POST from postJson, counts as
            // non-idempotent and is not retried, while a GET is.
            boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);

            if (idempotent) {
                return true;
            }

            return false;
        };

        // If creating the context fails, both exceptions are only logged and init goes on with a
        // null context.
        SSLContext sslcontext = null;
        try {
            sslcontext = HttpClientTool.createSSLContext(protocol);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("HttpClientTool create SSLContext Exception!", e);
        } catch (KeyManagementException e) {
            LOGGER.error("HttpClientTool create SSLContext Exception!", e);
        }

        // Maps URL schemes to socket factories so that plain http uses unencrypted sockets and
        // https uses the SSL context built above.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.INSTANCE)
                .register("https", new SSLConnectionSocketFactory(sslcontext))
                .build();

        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(HTTPCLIENT_REQUEST_TIMEOUT)
                .setConnectTimeout(HTTPCLIENT_CONNECT_TIMEOUT).setSocketTimeout(HTTPCLIENT_SOCKET_TIMEOUT).build();

        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        cm.setDefaultMaxPerRoute(HTTPCLIENT_MAX_PER_ROUTE);
        cm.setMaxTotal(HTTPCLIENT_MAX_TOTAL);

        HttpClientTool.httpClient = HttpClients.custom()
                .setRetryHandler(myRetryHandler)
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(cm)
                .build();
    }

    /**
     * Returns whatever client init stored last.
     */
    public static CloseableHttpClient getInstance() {
        return httpClient;
    }

    public static String get(String url) {
        HttpGet httpGet = new HttpGet(url);
        CloseableHttpResponse response = null;

        try {
            response = HttpClientTool.getInstance().execute(httpGet);

            // Only 200 counts as success, so other 2xx codes also fail. This exception is thrown
            // inside the try, so the catch below wraps it again.
            if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                LOGGER.error("Response statusLine: {}", response.getStatusLine());
                throw new RuntimeException("HTTP_REQUEST_EXECUTE_FAILED " + "Response statusLine: " + response.getStatusLine()
                        + ", url:" + url);
            }

            // With no charset argument, EntityUtils uses the charset from the response's content
            // type and falls back to ISO-8859-1.
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            LOGGER.error("Get request execute failed, url:" + url, e);
            // Every failure, including the status exception above, reaches the caller as a
            // RuntimeException whose cause is the original exception.
            throw new RuntimeException(e);
        } finally {
            close(response, httpGet);
        }
    }

    public static String postJson(String url, String requestJsonContent) {
        HttpPost request = new HttpPost(url);
        // The body is sent as UTF-8 JSON, both in the request header and on the entity itself.
        request.setHeader("Content-type", "application/json; charset=utf-8");
        StringEntity requestEntity = new StringEntity(requestJsonContent, Charset.forName("UTF-8"));
        requestEntity.setContentType("application/json");
        requestEntity.setContentEncoding("UTF-8");
        request.setEntity(requestEntity);

        CloseableHttpResponse response = null;

        String jsonResult = null;

        try {
            response = HttpClientTool.getInstance().execute(request);

            // This RuntimeException is not an IOException, so it passes the outer catch unchanged,
            // and the finally block still releases the connection.
            if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                LOGGER.error("Response statusLine: {}", response.getStatusLine());
                throw new RuntimeException("HTTP_REQUEST_EXECUTE_FAILED " + "Response statusLine: " + response.getStatusLine()
                        + ", url:" + url);
            }
            try {
                jsonResult = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
                LOGGER.error("Get response entity to string failed", e);
                throw new RuntimeException("HTTP_REQUEST_EXECUTE_FAILED " + "Get response entity to string failed, url:"
                        + url, e);
            }

            // A 200 response with an empty or whitespace-only body is treated as a failure, so a
            // successful return is never blank.
            if (StringUtils.isBlank(jsonResult)) {
                LOGGER.warn("Json result is null", response.getStatusLine());
                throw new RuntimeException("HTTP_REQUEST_EXECUTE_FAILED " + "Json result is null, url:" + url);
            }
        } catch (IOException e) {
            LOGGER.error("Post request execute failed", e);
            throw new RuntimeException("HTTP_REQUEST_EXECUTE_FAILED " + "Post request execute failed, url:" + url, e);
        } finally {
            close(response, request);
        }

        return jsonResult;
    }

    /**
     * Errors while closing are only logged, so they never replace the result or the exception of
     * the caller. The request is aborted even when response is null, for example when execute
     * threw.
     */
    private static void close(CloseableHttpResponse response, HttpRequestBase request) {

        if (response != null) {
            try {
                response.close();
            } catch (IOException e) {
                LOGGER.error("close response error!", e);
            }
        }
        if (request != null) {
            request.abort();
        }
    }

    /**
     * create SSL context that checks server certificates against the JVM's trust store
     */
    public static SSLContext createSSLContext(String protocol) throws NoSuchAlgorithmException,
            KeyManagementException {
        // Passing nulls to init makes JSSE use its default key managers, trust managers and random
        // source.
        final SSLContext sc = SSLContext.getInstance(protocol);
        sc.init(null, null, null);
        return sc;
    }
}
