// Stand-in for the HMS monitor CallEventListener: logs the lifecycle events of one call.
package com.huawei.hms.framework.network.http.monitor;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.transport.Call;
import com.huawei.hms.framework.network.transport.Request;
import com.huawei.hms.framework.network.transport.Response;

public class CallEventListener {
    private static final String TAG = "CallEventListener";

    public void callStart() {
        Logger.v(TAG, "callStart");
    }

    public void callEnd(Response response) {
        Logger.v(TAG, "callEnd " + response.code());
    }

    public void callFailed(Exception e) {
        Logger.v(TAG, "callFailed " + e);
    }

    public void callCanceled() {
        Logger.v(TAG, "callCanceled");
    }

    public void requestPrepare() {
        Logger.v(TAG, "requestPrepare");
    }

    public void requestStart(Request request) {
        Logger.v(TAG, "requestStart " + request.getMethod() + " " + request.getUrl());
    }

    public interface Factory {
        CallEventListener create(Call call);
    }
}
