package com.huawei.cloud.client.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * App info.
 */
public class AppInfo {

    private static boolean initialized;

    public static final String SDK_VERSION = "5.0.0.302";

    public static String appId;

    public static String packageName;

    public static String versionName;


    /**
     * Cache dir
     */
    public static File cacheDir;

    /**
     * Initializes the App Info
     * 
     * @param context the context used to read the package information
     */
    public synchronized static void init(Context context)
    {
        // Once a call succeeds, every later call returns at once, so the first context's values
        // stay in place.
        if (initialized)
        {
            return;
        }
        try
        {
            cacheDir = context.getCacheDir();
            packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
            // The meta-data value has the form "key=value"; the part after '=' is the app id
            // An app that declares no meta-data has no bundle, and so no app id.
            String metaString = packageInfo.applicationInfo.metaData == null ? null
                    : packageInfo.applicationInfo.metaData.getString("com.huawei.hms.client.appid");
            if (metaString != null)
            {
                String[] idString = metaString.split("=");
                // A value of "key=123" gives an app id of "123". A value with no part after '='
                // leaves appId unchanged, which is null if it was never set.
                if (idString.length > 1 && !idString[1].equals(""))
                {
                    appId = idString[1];
                }
            }
            initialized = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A later call can retry. Fields that were assigned before the failure keep their
            // values.
            initialized = false;
        }
    }
}
