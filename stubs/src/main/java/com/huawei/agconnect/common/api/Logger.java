// Stand-in for AppGallery Connect com.huawei.agconnect.common.api.Logger: writes to android.util.Log.
package com.huawei.agconnect.common.api;

import android.util.Log;

public class Logger {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
