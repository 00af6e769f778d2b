// Stand-in for the HMS DnsConfig: the DNS lookup timeout (setting "hms.dns.timeout", ms) and the empty-result test.
package com.huawei.hms.framework.network.transport.dns.core;

import com.huawei.hms.framework.network.transport.dns.core.resolver.model.DnsResult;

public class DnsConfig {
    public static boolean isEmpty(DnsResult result) {
        return result == null || result.getIpList().isEmpty();
    }

    public static long getTimeout() {
        return Long.getLong("hms.dns.timeout", 5000L);
    }
}
