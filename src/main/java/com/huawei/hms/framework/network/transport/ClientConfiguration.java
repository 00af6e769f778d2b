/*
 * Holds the per-request network limits (timeouts, retry count, ping interval, idle-connection cap)
 * as an immutable snapshot made by the nested Builder. The Builder starts from defaults and checks
 * each setter. A bad value is logged and then either ignored or clamped, and build copies the
 * fields across. toBuilder feeds the snapshot back through the same setters, so Request can edit a
 * copy without touching the original.
 */
package com.huawei.hms.framework.network.transport;

import com.huawei.hms.framework.common.Logger;

public class ClientConfiguration {
    private int connectTimeout;

    private int readTimeout;

    private int retryCount;

    private int callTimeout;

    private int pingInterval;

    private int writeTimeout;

    private int maxIdleConnections;

    /**
     * Only Builder.build reaches this constructor, so every field here has already passed the
     * setter checks.
     */
    private ClientConfiguration(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.retryCount = builder.retryCount;
        this.callTimeout = builder.callTimeout;
        this.pingInterval = builder.pingInterval;
        this.writeTimeout = builder.writeTimeout;
        this.maxIdleConnections = builder.maxIdleConnections;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getCallTimeout() {
        return callTimeout;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public int getMaxIdleConnections() {
        return maxIdleConnections;
    }

    /**
     * Goes through the checking setters, but each stored value already passed them, so nothing
     * changes or is logged; for example, a callTimeout of 0 or 25 comes back the same.
     */
    public Builder toBuilder() {
        Builder builder = new Builder()
                .setConnectTimeout(this.connectTimeout)
                .setRetryCount(this.retryCount)
                .setReadTimeout(this.readTimeout)
                .setCallTimeout(this.callTimeout)
                .setPingInterval(this.pingInterval)
                .setWriteTimeout(this.writeTimeout)
                .setMaxIdleConnections(this.maxIdleConnections);
        return builder;
    }

    public static final class Builder {
        /**
         * 10 * 1000 = 10000; the warning in setConnectTimeout speaks of ms, so this is ten
         * seconds.
         */
        private int connectTimeout = 10 * 1000;

        private int readTimeout = 10 * 1000;

        private int retryCount = 1;

        /**
         * RealCall hands this value to its call timer in milliseconds; 0 is also what
         * setCallTimeout stores for any value under 20.
         */
        private int callTimeout = 0;

        private int pingInterval = 0;

        private int writeTimeout = 10 * 1000;

        private int maxIdleConnections = 500;

        /**
         * Values under 1000 are rejected, not clamped: setConnectTimeout(500) logs a warning and
         * keeps the earlier value, which is 10000 by default.
         */
        public Builder setConnectTimeout(int connectTimeout) {
            if (connectTimeout < 1000) {
                Logger.w("ClientConfiguration",
                    "restclient use Use composite concurrency policy to create connect, "
                        + "so connect timeout must larger than 1000ms");
            } else {
                this.connectTimeout = connectTimeout;
            }
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            if (readTimeout < 0) {
                Logger.w("ClientConfiguration", "readTimeout must not less than 0, no effect");
            } else {
                this.readTimeout = readTimeout;
            }
            return this;
        }

        /**
         * Zero is accepted; a negative count is ignored and the previous count (1 by default)
         * stays.
         */
        public Builder setRetryCount(int retryCount) {
            if (retryCount < 0) {
                Logger.w("ClientConfiguration", "retryTimeOnConnectionFailure must not less than 0, no effect");
            } else {
                this.retryCount = retryCount;
            }
            return this;
        }

        public Builder setCallTimeout(int callTimeout) {
            // Example: 5 and -5 both become 0, while 0 and 20 pass through unchanged.
            if (callTimeout < 20 && callTimeout != 0) {
                //callTimeout needs to be either at least 20 or equal to 0.
                callTimeout = 0;
                Logger.w("ClientConfiguration", "When callTimeout less than 20, it sets to zero");
            }
            this.callTimeout = callTimeout;
            return this;
        }

        /**
         * Unlike the timeout setters, a negative value is clamped to 0 rather than ignored, so
         * setPingInterval(-1) overwrites an earlier 30 with 0.
         */
        public Builder setPingInterval(int pingInterval) {
            if (pingInterval < 0) {
                pingInterval = 0;
                Logger.w("ClientConfiguration", "When pingInterval less than zero, it sets to zero");
            }
            this.pingInterval = pingInterval;
            return this;
        }

        public Builder setWriteTimeout(int writeTimeout) {
            if (writeTimeout < 0) {
                Logger.w("ClientConfiguration", "writeTimeout must not less than 0, no effect");
            } else {
                this.writeTimeout = writeTimeout;
            }
            return this;
        }

        /**
         * Negative counts are ignored; 0 is stored as given.
         */
        public Builder setMaxIdleConnections(int maxIdleConnections) {
            if (maxIdleConnections < 0) {
                Logger.w("ClientConfiguration", "writeTimeout must not less than 0, no effect");
            } else {
                this.maxIdleConnections = maxIdleConnections;
            }
            return this;
        }

        public ClientConfiguration build() {
            return new ClientConfiguration(this);
        }
    }
}
