// Stand-in for the HMS BaseResolver: one DNS resolution strategy (source 4 local, 5 dnkeeper, 6 file).
package com.huawei.hms.framework.network.transport.dns.core.resolver;

import com.huawei.hms.framework.network.transport.dns.core.resolver.model.DnsResult;

public abstract class BaseResolver {
    String host;

    int source;

    BaseResolver(String host, int source, String tag) {
        this.host = host;
        this.source = source;
    }

    abstract DnsResult resolve();

    static class Callback {
    }
}
