/*
 * Maps a host name to a DnsResult, with three shared stateless implementations that each wrap a
 * different query object and hand it to DnsExecutor.execute.
 */
package com.huawei.hms.framework.network.transport.dns.core.resolver;

import com.huawei.hms.framework.network.transport.dns.core.resolver.model.DnsResult;

/**
 * DNS resolver.
 */
public interface DnsResolver {
    DnsResult resolve(String host);

    /**
     * synchronous query resolver.
     */
    DnsResolver SYNC_RESOLVER = new DnsResolver() {
        @Override
        public DnsResult resolve(String host) {
            // DnsCallable's local step uses this; each call builds a fresh SyncQuery and Callback.
            return DnsExecutor.execute(new SyncQuery(host, "dns_synchronous_query", new BaseResolver.Callback()));
        }
    };

    /**
     * keeper resolver.
     */
    DnsResolver KEEPER_RESOLVER = new DnsResolver() {
        @Override
        public DnsResult resolve(String host) {
            // DnsCallable's fallback step uses this when the local lookup returns empty.
            return DnsExecutor.execute(new KeeperResolver(host, new BaseResolver.Callback()));
        }
    };

    /**
     * file resolver.
     */
    DnsResolver FILE_RESOLVER = new DnsResolver() {
        @Override
        public DnsResult resolve(String host) {
            return DnsExecutor.execute(new FileCacheResolver(host));
        }
    };
}
