// Stand-in for the HMS DnsExecutor: runs a resolver and keeps the addresses of a network lookup in the file cache.
package com.huawei.hms.framework.network.transport.dns.core.resolver;

import com.huawei.hms.framework.network.transport.dns.core.DnsConfig;
import com.huawei.hms.framework.network.transport.dns.core.cache.DnsFileCache;
import com.huawei.hms.framework.network.transport.dns.core.resolver.model.DnsResult;

public class DnsExecutor {
    public static DnsResult execute(BaseResolver resolver) {
        DnsResult result = resolver.resolve();
        if (resolver.source != 6 && !DnsConfig.isEmpty(result)) {
            DnsFileCache.save(resolver.host, result);
        }
        return result;
    }
}
