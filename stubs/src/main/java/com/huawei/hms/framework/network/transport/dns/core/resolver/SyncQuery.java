// Stand-in for the HMS SyncQuery: a synchronous lookup through the machine's resolver (InetAddress).
package com.huawei.hms.framework.network.transport.dns.core.resolver;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.transport.dns.core.resolver.model.DnsResult;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SyncQuery extends BaseResolver {
    SyncQuery(String host, String tag, BaseResolver.Callback callback) {
        super(host, 4, tag);
    }

    @Override
    DnsResult resolve() {
        DnsResult result = new DnsResult();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                result.getIpList().add(address.getHostAddress());
            }
        } catch (UnknownHostException e) {
            Logger.w("SyncQuery", "no address for " + host);
        }
        return result;
    }
}
