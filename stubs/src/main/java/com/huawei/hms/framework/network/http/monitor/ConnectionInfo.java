// Stand-in for the HMS monitor ConnectionInfo: what a call's connection ended with.
package com.huawei.hms.framework.network.http.monitor;

public interface ConnectionInfo {
    Object getOutcome();
}
