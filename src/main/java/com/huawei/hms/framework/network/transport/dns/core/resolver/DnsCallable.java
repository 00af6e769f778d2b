package com.huawei.hms.framework.network.transport.dns.core.resolver;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.transport.dns.core.DnsConfig;
import com.huawei.hms.framework.network.transport.dns.core.DnsStats;
import com.huawei.hms.framework.network.transport.dns.core.resolver.model.DnsResult;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * DnsCallable<br>
 * Queries the local DNS service first and falls back to the dnkeeper service
 * when the local query gives no result.
 */
public class DnsCallable implements Callable {
    private String host;

    private ExecutorService executor;

    /**
     * Written by resolve and read from KeeperCallable on a worker thread, so the keeper task may
     * cancel it while the caller still waits on it.
     */
    private Future<DnsResult> localFuture = null;

    /**
     * Stays null until step 2 runs; LocalCallable and step 3 check for null because the keeper
     * query may never be submitted. Volatile, as LocalCallable reads it on a worker thread.
     */
    private volatile Future<DnsResult> keeperFuture = null;

    public DnsCallable(String host, ExecutorService executor) {
        this.host = host;
        this.executor = executor;
    }

    /**
     * call
     *
     * @return DnsResult
     */
    @Override
    public Object call() throws Exception {
        return resolve();
    }

    /**
     * Method of Task Generating, Submitting and
     * Returning.
     *
     * @return DnsResult DNS result
     */
    public DnsResult resolve() {
        Logger.v("DnsCallable", "DnsCallable call");
        DnsResult result = new DnsResult();
        // The local query is submitted before any wait so it keeps running through steps 2 and 3;
        // step 3 reuses this same future rather than resubmitting.
        localFuture = executor.submit(new LocalCallable(host));
        // Step 1, get domains from local service, waiting up to 2 seconds.
        try {
            Logger.i("DnsCallable", "query from local domain: " + host);
            DnsStats.getInstance().setDnsSource(host, 4);
            // A timeout here leaves result as the empty DnsResult from above, which sends the flow
            // on to the keeper query.
            result = localFuture.get(2000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.w("DnsCallable", "query failed LOOKUP_TIMEOUT", e);
        }

        // Step 2, get domains from keeper service
        if (DnsConfig.isEmpty(result)) {
            Logger.i("DnsCallable", "query from dnkeeper domain: " + host);
            keeperFuture = executor.submit(new KeeperCallable(host));
            try {
                DnsStats.getInstance().setDnsSource(host, 5);
                // Up to 10 seconds; if the local query finishes first with a result, LocalCallable
                // cancels this future and get throws, leaving result empty for step 3.
                result = keeperFuture.get(10000L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Logger.w("DnsCallable", "query from dnkeeper failed", e);
            }
        }

        // Step 3, wait once more for the local service, then stop the keeper query.
        if (DnsConfig.isEmpty(result)) {
            DnsStats.getInstance().setDnsSource(host, 4);
            try {
                // Second wait on the same local future, for DnsConfig.getTimeout() milliseconds; a
                // result that arrived meanwhile is returned at once.
                result = localFuture.get(DnsConfig.getTimeout(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Logger.w("DnsCallable", "query failed CANCEL_TIMEOUT", e);
                // Cancelled only when this last wait fails, so a slow local query is not left
                // running.
                localFuture.cancel(true);
            }
            // Still null if step 2 was skipped, which cannot happen here since step 3 needs an
            // empty result.
            if (keeperFuture != null) {
                keeperFuture.cancel(true);
            }
        }
        return result;
    }

    /**
     * the class for local domain serrvice task
     */
    private class LocalCallable implements Callable {
        private String host;

        public LocalCallable(String host) {
            this.host = host;
        }

        /**
         * call
         *
         * @return DnsResult
         */
        @Override
        public Object call() throws Exception {
            return resolve();
        }

        /**
         * include the detail for resolver.
         *
         * @return DnsResult DNS result
         */
        public DnsResult resolve() {
            Logger.v("DnsCallable", "localCallable call");
            DnsResult result = DnsResolver.SYNC_RESOLVER.resolve(host);
            // Whichever query finishes first with a result cancels the other.
            if (!DnsConfig.isEmpty(result) && keeperFuture != null) {
                // the local query got a result, so the keeper query is no longer needed
                keeperFuture.cancel(true);
            }
            return result;
        }
    }

    /**
     * the class for dnkeeper domain service task
     */
    private class KeeperCallable implements Callable {
        private String host;

        public KeeperCallable(String host) {
            this.host = host;
        }

        /**
         * call
         *
         * @return DnsResult
         */
        @Override
        public Object call() throws Exception {
            return resolve();
        }

        /**
         * include the detail for resolver.
         *
         * @return DnsResult DNS result
         */
        public DnsResult resolve() {
            Logger.v("DnsCallable", "dnkeeperCallable call");
            DnsResult result = DnsResolver.KEEPER_RESOLVER.resolve(host);
            if (!DnsConfig.isEmpty(result)) {
                // the keeper query got a result, so the local query is no longer needed
                localFuture.cancel(true);
            }
            return result;
        }
    }
}
