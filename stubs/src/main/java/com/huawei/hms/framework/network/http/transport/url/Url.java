// Stand-in for the HMS transport Url: the address a Request is sent to.
package com.huawei.hms.framework.network.http.transport.url;

public class Url {
    private final String url;

    public Url(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
