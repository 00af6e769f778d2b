// Stand-in for HMS JOS AppUpdateClient: there is no app store here, so every check reports no new version.
package com.huawei.hms.jos;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class AppUpdateClient {
    public static final int NO_UPGRADE_INFO = 3;

    AppUpdateClient() {
    }

    public void checkAppUpdate(Context context, final CheckUpdateCallBack callBack) {
        new Handler(Looper.getMainLooper()).post(
                () -> callBack.onUpdateInfo(new Intent().putExtra("status", NO_UPGRADE_INFO)));
    }

    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean isShowIgnore) {
        Log.i("AppUpdateClient", "no update to show: " + info);
    }
}
