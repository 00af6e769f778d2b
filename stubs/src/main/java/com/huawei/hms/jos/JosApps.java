// Stand-in for HMS JOS com.huawei.hms.jos.JosApps: hands out the app update client.
package com.huawei.hms.jos;

import android.app.Activity;

public class JosApps {
    public static AppUpdateClient getAppUpdateClient(Activity activity) {
        return new AppUpdateClient();
    }
}
