/*
 * Thin wrapper that sends an event and its key-value data to HiAnalytics and then writes a debug
 * log line. BI events go out under type 0 and OM events under type 1, the same two types that
 * ReportHelper points at one collect URL.
 */
package com.huawei.cloud.client.report;

import com.huawei.cloud.base.util.Logger;
import com.huawei.hianalytics.hms.HiAnalytics;

import java.util.LinkedHashMap;

/**
 * HiAnalytics reporter
 */


public class HiAnalyticsReporter {

    static final Logger logger = Logger.getLogger("HiAnalyticsUtil");

    public static void reportBIEvent(String eventName, LinkedHashMap<String, String> values) {
        HiAnalytics.onEvent(0, eventName, values);
        logger.d("onBIEvent: " + eventName + " values: " + values.toString(), true);
    }

    public static void reportOMEvent(String eventID, LinkedHashMap<String, String> values) {
        HiAnalytics.onEvent(1, eventID, values);
        logger.d("onOMEvent:" + eventID + " values:" + values.toString(), true);
    }

}
