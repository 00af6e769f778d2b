// Stand-in for the HMS transport Exchange: the type a Transmitter exposes for one request/response exchange.
package com.huawei.hms.framework.network.http.transport.exchange;

public interface Exchange {
}
