// Stand-in for the HMS ResolverConfig: how long (ms) a cached address stays valid, setting "hms.dns.cacheExpiry".
package com.huawei.hms.framework.network.transport.dns.resolver;

public class ResolverConfig {
    public static long cacheExpiry = Long.getLong("hms.dns.cacheExpiry", 600000L);
}
