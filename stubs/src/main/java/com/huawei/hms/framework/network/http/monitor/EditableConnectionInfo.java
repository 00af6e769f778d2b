// Stand-in for the HMS monitor EditableConnectionInfo: records the response or failure of a connection.
package com.huawei.hms.framework.network.http.monitor;

import com.huawei.hms.framework.network.transport.Response;

public class EditableConnectionInfo implements ConnectionInfo {
    private Object outcome;

    public void setResponse(Response response) {
        outcome = response;
    }

    public void setException(Exception exception) {
        outcome = exception;
    }

    @Override
    public Object getOutcome() {
        return outcome;
    }
}
