/*
 * Sends a Request over a connection it manages and can be cancelled; it exposes the connection
 * info and exchange it used, and Factory creates instances.
 */
package com.huawei.hms.framework.network.transport;

import com.huawei.hms.framework.network.http.monitor.ConnectionInfo;
import com.huawei.hms.framework.network.http.transport.exchange.Exchange;

import java.io.IOException;

public interface Transmitter {
    Response sendRequest(Request request) throws IOException;


    void cancel();


    boolean isCanceled();

    ConnectionInfo getConnection();

    Exchange getExchange();

    interface Factory {
        Transmitter createTransmitter();
    }
}
