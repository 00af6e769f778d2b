// Stand-in for the HMS http UserAgent: builds the User-Agent from the app package and the device.
package com.huawei.hms.framework.network.http;

import android.content.Context;
import android.os.Build;

public class UserAgent {
    public static String get(Context context) {
        String app = context == null ? "hms" : context.getPackageName();
        return app + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") RestClient";
    }
}
