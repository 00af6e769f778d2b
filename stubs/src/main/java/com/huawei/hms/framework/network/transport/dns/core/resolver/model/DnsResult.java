// Stand-in for the HMS DnsResult: the IP addresses found for a host.
package com.huawei.hms.framework.network.transport.dns.core.resolver.model;

import java.util.ArrayList;
import java.util.List;

public class DnsResult {
    private final List<String> ipList = new ArrayList<>();

    public List<String> getIpList() {
        return ipList;
    }
}
