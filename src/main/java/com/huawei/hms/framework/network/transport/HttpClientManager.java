package com.huawei.hms.framework.network.transport;

import android.content.Context;

import com.huawei.hms.framework.network.http.monitor.NetworkChangeMonitor;
import com.huawei.hms.framework.network.http.transport.dns.DnsStats;
import com.huawei.hms.framework.network.util.ContextHolder;

/**
 * http client manager Provides HttpClient object creation
 */
public class HttpClientManager {
    /**
     * Process-wide singleton holding the shared HttpClient.
     */
    private static final String TAG = HttpClientManager.class.getSimpleName();

    private static HttpClientManager instance = new HttpClientManager();

    private HttpClient httpClient;

    private DnsStats dnsStats;

    private boolean initialized = false;

    private HttpClientManager() {
        dnsStats = DnsStats.getInstance();
    }

    public static HttpClientManager getInstance() {
        return instance;
    }

    /**
     * Only the first call does setup; later calls return once it is done, even with a different
     * context.
     */
    public HttpClientManager init(Context context) {
        synchronized (this) {
            if (initialized) {
                return this;
            }
            initialized = true;
            // Setup runs inside the lock, so a second caller waits until the first has finished it.
            ContextHolder.setContext(context);
            dnsStats.init(ContextHolder.getContext(), null);
            new NetworkChangeMonitor().start();
        }
        return this;
    }

    public synchronized HttpClient getHttpClient() {
        // Returns null until init has stored a context.
        if (ContextHolder.getContext() == null) {
            return null;
        }
        if (httpClient == null) {
            // Created lazily once and shared; retry is on and cache is off.
            httpClient = new HttpClient.Builder().enableRetry(true).enableCache(false).build();
        }
        return httpClient;
    }
}
