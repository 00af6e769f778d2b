/*
 * Immutable description of one HTTP call: method, url, headers, body, flags, tags and a
 * ClientConfiguration snapshot, all built by its Builder. The timeout and retry getters read
 * through to that snapshot. newBuilder copies everything back into a Builder with editable headers
 * and configuration builders, so an interceptor can derive a changed request. Tags and the
 * ConnectionHolder are shared by reference, so the derived request stays linked to the same
 * holder.
 */
package com.huawei.hms.framework.network.transport;

import com.huawei.hms.framework.network.http.Headers;
import com.huawei.hms.framework.network.http.transport.url.Url;

import java.util.Map;

public class Request {

    public static int UNSET = -1;

    private String method;

    private ClientConfiguration configuration;

    private Url url;

    private Headers headers;

    private RequestBody body;

    private boolean bypassCache;

    private boolean followRedirects;

    private boolean keepAlive;

    private Map<String, String> tags;

    private ConnectionHolder connectionHolder;

    /**
     * The configuration is copied into a new ClientConfiguration, so later setter calls on the
     * Builder do not change this Request.
     */
    private Request(Builder builder) {
        this.method = builder.method;
        this.url = builder.url;
        this.headers = builder.headers.build();
        this.body = builder.body;
        this.followRedirects = builder.followRedirects;
        this.keepAlive = builder.keepAlive;
        this.configuration = builder.configuration.build();
        this.bypassCache = builder.bypassCache;
        this.tags = builder.tags;
        this.connectionHolder = builder.connectionHolder;
    }

    public String getMethod() {
        return method;
    }

    public Url getUrl() {
        return url;
    }

    public Headers getHeaders() {
        return headers;
    }

    public RequestBody getBody() {
        return body;
    }

    public int getConnectTimeout() {
        return configuration.getConnectTimeout();
    }

    public int getReadTimeout() {
        return configuration.getReadTimeout();
    }

    public int getRetryCount() {
        return configuration.getRetryCount();
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public int getMaxIdleConnections() {
        return configuration.getMaxIdleConnections();
    }

    public int getCallTimeout() {
        return configuration.getCallTimeout();
    }


    public int getPingInterval() {
        return configuration.getPingInterval();
    }

    public int getWriteTimeout() {
        return configuration.getWriteTimeout();
    }

    public boolean isBypassCache() {
        return bypassCache;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public ConnectionHolder getConnectionHolder() {
        return connectionHolder;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * The holder is the same object, not a copy: RealCall writes the connection to
     * originalRequest's holder, and any request derived here sees that value.
     */
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.method = this.method;
        builder.url = this.url;
        builder.headers = this.headers.newBuilder();
        builder.body = this.body;
        builder.followRedirects = this.followRedirects;
        builder.keepAlive = this.keepAlive;
        builder.configuration = this.configuration.toBuilder();
        builder.bypassCache = this.bypassCache;
        builder.tags = this.tags;
        builder.connectionHolder = this.connectionHolder;
        return builder;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public static final class Builder {
        private String method;

        private ClientConfiguration.Builder configuration;

        private Url url;

        private Headers.Builder headers;

        private RequestBody body;

        private boolean bypassCache;

        private boolean followRedirects;

        private boolean keepAlive;

        private Map<String, String> tags;

        private ConnectionHolder connectionHolder;

        /**
         * Defaults: GET, redirects followed, cache used, keepAlive false, no url, a fresh
         * ConnectionHolder, and the ClientConfiguration defaults (10000 connect, read and write
         * timeout, retry count 1).
         */
        public Builder() {
            this.configuration = new ClientConfiguration.Builder();
            this.bypassCache = false;
            this.followRedirects = true;
            //default method is get
            this.method = "GET";
            this.headers = new Headers.Builder();
            connectionHolder = new ConnectionHolder();
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setUrl(Url url) {
            this.url = url;
            return this;
        }

        public Builder setBody(RequestBody body) {
            this.body = body;
            return this;
        }

        public Builder addHeader(String key, String value) {
            this.headers.add(key, value);
            return this;
        }

        /**
         * Any per-request configuration change also sets bypassCache to true, both here and in
         * setConfiguration; only the package-private setBypassCache can turn it off again.
         */
        public Builder setMaxIdleConnections(int maxIdleConnections) {
            configuration.setMaxIdleConnections(maxIdleConnections);
            bypassCache = true;
            return this;
        }

        public Builder setConfiguration(ClientConfiguration configuration) {
            // Starts over from the given configuration's values, so earlier configuration setter
            // calls on this Builder are replaced.
            this.configuration = configuration.toBuilder();
            this.bypassCache = true;
            return this;
        }

        Builder setBypassCache(boolean bypassCache) {
            this.bypassCache = bypassCache;
            return this;
        }

        /**
         * No field is checked here, so a Request can be built with a null url.
         */
        public Request build() {
            return new Request(this);
        }
    }
}
