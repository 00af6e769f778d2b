// Stand-in for the HMS QueryResult: status (-1 not run, 0 ok, 1 I/O error, 2 timeout, 3 bad answer) of one DNS probe; its time is not kept.
package com.huawei.hms.framework.network.restclient.dns;

public class QueryResult {
    private int status = -1;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTotalTime(long totalTime) {
    }
}
