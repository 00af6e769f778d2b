// Stand-in for the HMS KeeperResolver (the remote dnkeeper HTTP-DNS service): no such service here, so it finds nothing.
package com.huawei.hms.framework.network.transport.dns.core.resolver;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.transport.dns.core.resolver.model.DnsResult;

public class KeeperResolver extends BaseResolver {
    KeeperResolver(String host, BaseResolver.Callback callback) {
        super(host, 5, "dns_keeper_query");
    }

    @Override
    DnsResult resolve() {
        Logger.i("KeeperResolver", "no dnkeeper service configured for " + host);
        return new DnsResult();
    }
}
