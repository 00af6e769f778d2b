// Stand-in for the HMS network ContextHolder: the process-wide application Context.
package com.huawei.hms.framework.network.util;

import android.content.Context;

public class ContextHolder {
    private static volatile Context context;

    public static void setContext(Context context) {
        ContextHolder.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
