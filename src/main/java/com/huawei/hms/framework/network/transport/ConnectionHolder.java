/*
 * A slot that RealCall fills with a finished call's connection info; only this package and
 * subclasses can create or set it.
 */
package com.huawei.hms.framework.network.transport;

import com.huawei.hms.framework.network.http.monitor.ConnectionInfo;

public class ConnectionHolder {
    private ConnectionInfo connection;

    protected ConnectionHolder() {
    }

    public ConnectionInfo getConnection() {
        return connection;
    }

    protected void setConnection(ConnectionInfo connection) {
        this.connection = connection;
    }
}
