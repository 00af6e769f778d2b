// Stand-in for the GRS routing service: service URLs under the base URL of setting "hms.grs.url" (default loopback).
package com.huawei.cloud.client.grs;

import android.content.Context;

import java.util.Locale;

public class GRSRouting {
    private static String hiAnalyticsUrl;

    private static String baseUrl() {
        return System.getProperty("hms.grs.url", "http://127.0.0.1/");
    }

    public static String getDriveURL(Context context) {
        return baseUrl();
    }

    public static synchronized void clear() {
        hiAnalyticsUrl = null;
    }

    public static synchronized void init(Context context, String nationalCode) {
        hiAnalyticsUrl = baseUrl() + "hianalytics/" + nationalCode.toLowerCase(Locale.ROOT);
    }

    public static synchronized String getHiAnalyticsURL() {
        return hiAnalyticsUrl;
    }
}
