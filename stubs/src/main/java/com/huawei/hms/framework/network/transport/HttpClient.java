// Stand-in for the HMS transport HttpClient: TLS material, interceptors, retry/cache flags and the Transmitter factory.
package com.huawei.hms.framework.network.transport;

import com.huawei.hms.framework.network.http.monitor.CallEventListener;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpClient implements Transmitter.Factory {
    private final boolean retry;

    private final boolean cache;

    private final List<Interceptor> interceptors;

    private final List<Interceptor> networkInterceptors;

    private final X509TrustManager trustManager;

    private final SSLSocketFactory sslSocketFactory;

    private HttpClient(Builder builder) {
        retry = builder.retry;
        cache = builder.cache;
        interceptors = new ArrayList<>(builder.interceptors);
        networkInterceptors = new ArrayList<>(builder.networkInterceptors);
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            trustManager = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new X509TrustManager[] {trustManager}, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public CallEventListener.Factory getEventListenerFactory() {
        return call -> new CallEventListener();
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public List<Interceptor> getInterceptors() {
        return interceptors;
    }

    public List<Interceptor> getNetworkInterceptors() {
        return networkInterceptors;
    }

    public boolean isRetryEnabled() {
        return retry;
    }

    public boolean isCacheEnabled() {
        return cache;
    }

    @Override
    public Transmitter createTransmitter() {
        return new OkHttpTransmitter(this);
    }

    public static class Builder {
        private boolean retry;

        private boolean cache;

        private final List<Interceptor> interceptors = new ArrayList<>();

        private final List<Interceptor> networkInterceptors = new ArrayList<>();

        public Builder enableRetry(boolean retry) {
            this.retry = retry;
            return this;
        }

        public Builder enableCache(boolean cache) {
            this.cache = cache;
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public Builder addNetworkInterceptor(Interceptor interceptor) {
            networkInterceptors.add(interceptor);
            return this;
        }

        public HttpClient build() {
            return new HttpClient(this);
        }
    }
}
