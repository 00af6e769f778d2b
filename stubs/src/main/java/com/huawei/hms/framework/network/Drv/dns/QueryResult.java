// Stand-in for the HMS QueryResult: status (-1 not run, 0 ok, 1 I/O error, 2 timeout, 3 bad answer) and time of one DNS probe.
package com.huawei.hms.framework.network.Drv.dns;

public class QueryResult {
    private int status = -1;

    private long totalTime;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }
}
