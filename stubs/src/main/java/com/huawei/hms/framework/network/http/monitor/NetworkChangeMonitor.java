// Stand-in for the HMS NetworkChangeMonitor: logs connectivity changes of the held Context.
package com.huawei.hms.framework.network.http.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.util.ContextHolder;

public class NetworkChangeMonitor {
    public void start() {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return;
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Logger.i("NetworkChangeMonitor", "network changed: " + intent.getExtras());
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
