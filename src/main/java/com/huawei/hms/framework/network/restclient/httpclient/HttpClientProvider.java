/*
 * Holds one process-wide OkHttpClient that is built lazily on the first getClient call. The client
 * uses a pool of up to 8 idle connections kept alive for 5 minutes, a dispatcher capped at 200
 * concurrent requests and 32 per host, HTTP/2 with HTTP/1.1 fallback, a ping interval from
 * ClientSettings and DNS from ClientComponent. getInstance and getClient are synchronized, so
 * concurrent callers share one provider and one client.
 */
package com.huawei.hms.framework.network.restclient.httpclient;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.internal.Util;
import com.huawei.hms.framework.network.netdiag.support.config.ClientSettings;

import java.util.concurrent.TimeUnit;

public class HttpClientProvider {

    /**
     * With the default keep-alive of 5 this gives five minutes.
     */
    private static final TimeUnit DEFAULT_TIMEOUT_UNIT = TimeUnit.MINUTES;
    private static HttpClientProvider instance;
    private OkHttpClient client;
    //空闲连接个数
    private int maxIdleConnections = 8;
    //空闲连接存活时间
    private long keepAliveDuration;
    //存活时间单位
    private TimeUnit timeUnit;

    /**
     * 构造方法
     *
     * @param maxIdleConnections 空闲连接个数
     * @param keepAliveDuration 空闲连接存活时间
     * @param timeUnit 存活时间单位
     */
    private HttpClientProvider(int maxIdleConnections, long keepAliveDuration, TimeUnit timeUnit) {
        this.maxIdleConnections = maxIdleConnections;
        this.keepAliveDuration = keepAliveDuration;
        this.timeUnit = timeUnit;
    }

    private HttpClientProvider() {
        this(8, 5, DEFAULT_TIMEOUT_UNIT);
    }

    public static synchronized HttpClientProvider getInstance() {
        if (instance == null) {
            instance = new HttpClientProvider();
        }
        return instance;
    }

    /**
     * ClientSettings and ClientComponent are read only when the client is first built; later
     * changes do not reach the cached client.
     */
    public synchronized OkHttpClient getClient() {
        if (client == null) {
            Dispatcher dispatcher = new Dispatcher();
            // Calls beyond 200 in flight across all hosts, or 32 to one host, wait in the
            // dispatcher queue.
            dispatcher.setMaxRequests(200);
            dispatcher.setMaxRequestsPerHost(32);
            client = new OkHttpClient.Builder().connectionPool(new ConnectionPool(maxIdleConnections, keepAliveDuration, timeUnit)) //连接池管理
                    .dispatcher(dispatcher) //调度器管理
                    .protocols(Util.immutableList(new Protocol[] {Protocol.HTTP_2, Protocol.HTTP_1_1})) //设置协议
                    .pingInterval(ClientSettings.getInstance().getDurationMillis(), TimeUnit.MILLISECONDS)
                    .dns(ClientComponent.get())
                    .build(); //构建httpclient
        }
        return client;
    }
}
