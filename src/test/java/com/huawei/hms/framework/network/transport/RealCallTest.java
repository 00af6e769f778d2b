/*
 * Checks that a call runs its client's interceptors, then its network interceptors, and then
 * reaches a real HTTP server. setUp opens that server on a free loopback port with one handler.
 * The handler records each request's User-Agent in agents, holds "/slow" for one second and
 * answers 200 with the five bytes of "hello"; tearDown stops the server. The tests read agents in
 * arrival order, so index 0 is the first request the server saw.
 */
package com.huawei.hms.framework.network.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.hms.framework.network.http.transport.url.Url;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RealCallTest {
    private HttpServer server;

    /**
     * The server's handler thread adds to this list while the test thread reads it, so a
     * copy-on-write list keeps both sides consistent.
     */
    private final List<String> agents = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, and request() reads it back through
        // getAddress(); a backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            // The one-second sleep outlasts the 200 ms call timeout set for "/slow" further down,
            // so the timeout fires before any answer arrives.
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                    // answer at once
                }
            }
            // The length 5 announced here must match the bytes of "hello" written next; the
            // headers have to go out before the body.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private Request.Builder request(String path) {
        return new Request.Builder().setUrl(new Url("http://127.0.0.1:" + server.getAddress().getPort() + path));
    }

    @Test
    public void executeSendsThroughChain() throws IOException {
        // The client comes from the manager initialised with the application, and the test expects
        // its default User-Agent to contain "Android".
        HttpClient client = HttpClientManager.getInstance().init(RuntimeEnvironment.getApplication()).getHttpClient();
        Request request = request("/a").build();
        Response response = new RealCall(client, request).execute();
        assertEquals(200, response.code());
        assertArrayEquals("hello".getBytes("UTF-8"), response.body().bytes());
        assertTrue(agents.get(0), agents.get(0).contains("Android"));
        // After a sent request, the request's connection holder keeps the connection that carried
        // it; the canned-answer test expects null there instead.
        assertNotNull(request.getConnectionHolder().getConnection());
    }

    @Test
    public void interceptorOrderUserAgentAndTimeout() throws IOException {
        List<String> seen = new ArrayList<>();
        HttpClient client = new HttpClient.Builder()
                .addInterceptor(chain -> {
                    seen.add("client " + (((RealInterceptorChain) chain).getTransmitter() != null));
                    return chain.proceed(chain.request());
                })
                .addNetworkInterceptor(chain -> {
                    seen.add("network " + (((RealInterceptorChain) chain).getTransmitter() != null)
                            + " " + chain.request().getHeaders().size());
                    return chain.proceed(chain.request());
                })
                .build();
        RealCall call = new RealCall(client, request("/b").build());
        call.execute().close();
        // The expected order shows that the client interceptor runs first and has no transmitter
        // yet. The network interceptor runs second, has a transmitter and sees zero headers on the
        // request.
        assertEquals(Arrays.asList("client false", "network true 0"), seen);
        // A second execute on the same call must throw IllegalStateException and must not reach
        // the server.
        try {
            call.execute();
            fail();
        } catch (IllegalStateException expected) {
            // one call sends once
        }

        new RealCall(client, request("/c").addHeader("user-AGENT", "mine").build()).execute().close();
        // Index 1 is the "/c" request, because the refused second execute never arrived. The
        // header name given as "user-AGENT" still replaced the default agent.
        assertEquals("mine", agents.get(1));

        ClientConfiguration shortCall = new ClientConfiguration.Builder().setCallTimeout(200).build();
        RealCall slow = new RealCall(client, request("/slow").setConfiguration(shortCall).build());
        try {
            // With the 200 ms timeout against the 1000 ms server delay, execute throws an
            // InterruptedIOException with the message "timeout" and leaves the call canceled.
            slow.execute();
            fail();
        } catch (InterruptedIOException e) {
            assertEquals("timeout", e.getMessage());
        }
        assertTrue(slow.isCanceled());
    }

    @Test
    public void clientInterceptorMayAnswerWithoutSending() throws IOException {
        Response canned = new Response.Builder().setCode(200).build();
        // This interceptor returns the canned response without calling proceed, so the chain stops
        // there.
        HttpClient client = new HttpClient.Builder().addInterceptor(chain -> canned).build();
        Request request = request("/d").build();
        assertSame(canned, new RealCall(client, request).execute());
        // No request reached the server and no connection was opened.
        assertTrue(agents.isEmpty());
        assertNull(request.getConnectionHolder().getConnection());
    }
}
