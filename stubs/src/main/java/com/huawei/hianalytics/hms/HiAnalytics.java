// Stand-in for the HiAnalytics SDK (the analytics server): logs each event with the collect URL of its channel.
package com.huawei.hianalytics.hms;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HiAnalytics {
    private static final String TAG = "HiAnalytics";

    private static final Map<Integer, String> COLLECT_URLS = new ConcurrentHashMap<>();

    private static volatile boolean initFlag;

    static void init(Map<Integer, String> collectUrls) {
        COLLECT_URLS.clear();
        COLLECT_URLS.putAll(collectUrls);
        initFlag = true;
    }

    public static boolean getInitFlag() {
        return initFlag;
    }

    /**
     * Only logs the event, where the SDK reports it to the collect URL.
     */
    public static void onEvent(int type, String eventId, LinkedHashMap<String, String> values) {
        String url = COLLECT_URLS.get(type);
        if (url == null) {
            Log.w(TAG, "no collect URL for type " + type + ", dropped " + eventId);
            return;
        }
        Log.i(TAG, "type " + type + " to " + url + ": " + eventId + " " + values);
    }
}
