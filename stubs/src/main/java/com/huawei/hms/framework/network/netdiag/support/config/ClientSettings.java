// Stand-in for the HMS netdiag ClientSettings: the keep-alive ping interval (ms) of the shared client, setting "hms.client.duration".
package com.huawei.hms.framework.network.netdiag.support.config;

public class ClientSettings {
    private static final ClientSettings INSTANCE = new ClientSettings();

    public static ClientSettings getInstance() {
        return INSTANCE;
    }

    public long getDurationMillis() {
        return Long.getLong("hms.client.duration", 0L);
    }
}
