// Stand-in for the HMS CallTimeout: okio's AsyncTimeout watchdog, calling timedOut() when a call overruns.
package com.huawei.hms.framework.network.http.transport.timeout;

import okio.AsyncTimeout;

public class CallTimeout extends AsyncTimeout {
}
