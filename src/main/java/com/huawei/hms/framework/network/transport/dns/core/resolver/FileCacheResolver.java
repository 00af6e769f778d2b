/*
 * Looks up a host in the DNS file cache through DnsFileCache.load, shaped as a BaseResolver so
 * DnsExecutor can run it like the network queries.
 */
package com.huawei.hms.framework.network.transport.dns.core.resolver;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.transport.dns.core.cache.DnsFileCache;
import com.huawei.hms.framework.network.transport.dns.core.resolver.model.DnsResult;

/**
 * the class for file cache searching
 *
 */
public class FileCacheResolver extends BaseResolver {
    /**
     * constructor
     *
     * @param host host
     */
    FileCacheResolver(String host) {
        super(host, 6, "dns_file_load");
    }

    @Override
    DnsResult resolve() {
        Logger.v("FileCacheResolver", "Resolve to File Cache, host: %s", host);
        // Returns the cache result as is, with no fallback here.
        return DnsFileCache.load(host);
    }
}
