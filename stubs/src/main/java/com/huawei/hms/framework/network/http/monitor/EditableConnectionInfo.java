// Stand-in for the HMS monitor EditableConnectionInfo: takes a connection's response or failure; nothing here reads them.
package com.huawei.hms.framework.network.http.monitor;

import com.huawei.hms.framework.network.transport.Response;

public class EditableConnectionInfo implements ConnectionInfo {
    public void setResponse(Response response) {
    }

    public void setException(Exception exception) {
    }
}
