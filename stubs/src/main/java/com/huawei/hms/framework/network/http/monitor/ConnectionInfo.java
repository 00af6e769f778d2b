// Stand-in for the HMS monitor ConnectionInfo: the type of a call's connection record.
package com.huawei.hms.framework.network.http.monitor;

public interface ConnectionInfo {
}
