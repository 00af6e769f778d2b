// Stand-in for the HMS ClientComponent: the extra OkHttp component of the shared client, the machine's DNS.
package com.huawei.hms.framework.network.restclient.httpclient;

import okhttp3.Dns;

public class ClientComponent {
    public static Dns get() {
        return Dns.SYSTEM;
    }
}
