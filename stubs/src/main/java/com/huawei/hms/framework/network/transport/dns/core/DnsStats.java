// Stand-in for the HMS core DnsStats: remembers which source (4 local, 5 dnkeeper) last served each host.
package com.huawei.hms.framework.network.transport.dns.core;

import com.huawei.hms.framework.common.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DnsStats {
    private static final DnsStats INSTANCE = new DnsStats();

    private final Map<String, Integer> sources = new ConcurrentHashMap<>();

    public static DnsStats getInstance() {
        return INSTANCE;
    }

    public void setDnsSource(String host, int source) {
        sources.put(host, source);
        Logger.v("DnsStats", host + " source " + source);
    }
}
