// Stand-in for the HMS http DnsStats: logs the Context and options the DNS layer is set up with.
package com.huawei.hms.framework.network.http.transport.dns;

import android.content.Context;

import com.huawei.hms.framework.common.Logger;

public class DnsStats {
    private static final DnsStats INSTANCE = new DnsStats();

    public static DnsStats getInstance() {
        return INSTANCE;
    }

    public void init(Context context, Object options) {
        Logger.i("DnsStats", "init " + (context == null ? null : context.getPackageName()) + " options " + options);
    }
}
