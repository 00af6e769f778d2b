// Stand-in for the HMS core DnsStats: logs which source (4 local, 5 dnkeeper) served each host.
package com.huawei.hms.framework.network.transport.dns.core;

import com.huawei.hms.framework.common.Logger;

public class DnsStats {
    private static final DnsStats INSTANCE = new DnsStats();

    public static DnsStats getInstance() {
        return INSTANCE;
    }

    public void setDnsSource(String host, int source) {
        Logger.v("DnsStats", host + " source " + source);
    }
}
