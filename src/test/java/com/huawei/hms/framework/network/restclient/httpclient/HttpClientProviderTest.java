/*
 * Checks that HttpClientProvider hands out one shared OkHttpClient with fixed dispatcher limits,
 * and that this client can fetch from a local HTTP server. The server answers every path with
 * "pong" and is stopped in a finally block.
 */
package com.huawei.hms.framework.network.restclient.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClientProviderTest {
    @Test
    public void sharedClientFetchesFromServer() throws IOException {
        // Port 0 binds a free port, which the request URL reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length 4 is the byte count of "pong", so the body is sent with a fixed length.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("pong".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        try {
            OkHttpClient client = HttpClientProvider.getInstance().getClient();
            // A second call must return the same instance.
            assertSame(client, HttpClientProvider.getInstance().getClient());
            // Expects limits of 200 requests in all and 32 per host.
            assertEquals(200, client.dispatcher().getMaxRequests());
            assertEquals(32, client.dispatcher().getMaxRequestsPerHost());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ping";
            // Try-with-resources closes the response and releases its connection.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                assertEquals("pong", response.body().string());
            }
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }
}
