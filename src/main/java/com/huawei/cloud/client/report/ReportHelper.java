/*
 * Builds usage reports for Drive SDK requests and sends them through HiAnalytics. A request's
 * class name maps to an event code, the code seeds a trace id, and the trace id seeds a ReportInfo
 * that reportEvent flattens into an OM event; reportUserAction sends simpler BI events. Before
 * reports can go out, initAnalytics must resolve a national code for the signed-in user and use it
 * to route HiAnalytics to its collect URL. It takes that code from a cached entry in the
 * DriveConfig data store, or else from a server request. The initialization outcome lives in one
 * static field shared by every caller.
 */
package com.huawei.cloud.client.report;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.huawei.cloud.base.auth.DriveCredential;
import com.huawei.cloud.base.http.HttpRequestInitializer;
import com.huawei.cloud.base.util.Logger;
import com.huawei.cloud.base.util.StringUtils;
import com.huawei.cloud.base.util.store.DataStore;
import com.huawei.cloud.client.store.DriveDataStoreProvider;
import com.huawei.cloud.client.grs.GRSRouting;
import com.huawei.cloud.client.util.AppInfo;
import com.huawei.cloud.client.util.NationalCodeUtil;
import com.huawei.cloud.services.drive.Drive;
import com.huawei.cloud.services.drive.model.About;
import com.huawei.hianalytics.hms.HiAnalytics;
import com.huawei.hianalytics.hms.HiAnalyticsConf;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class ReportHelper {

    private static final Logger logger = Logger.getLogger("Report");

    /**
     * Keys are fully qualified class names of request types in Class.getName form, where nested
     * classes are joined with '$'. Callers must pass names in that form, not plain method names.
     */
    public static final Map<String, String> EVENT_CODE_MAP = new HashMap<>();

    public static final String BUSINESS_ID = "15";
    /**
     * The prefix puts the character with code 1 between "Drive.SDK" and the underscore;
     * buildReportInfo appends the app's package name to it.
     */
    public static final String PACKAGE_NAME_PREFIX = "Drive.SDK"+(char)1+"_";
    public static final String LOG_VERSION = "2.0";


    /**
     * Fallback code used when no event code or trace id is given.
     */
    public static final String EVENT_OPERATION_TYPE_DEFAULT = "12000";

    static {
        EVENT_CODE_MAP.put(Drive.About.Get.class.getName(), "12100");
        EVENT_CODE_MAP.put(Drive.Files.Create.class.getName(), "12205");
        EVENT_CODE_MAP.put(Drive.Files.Update.class.getName(), "12206");
        EVENT_CODE_MAP.put(Drive.Files.Delete.class.getName(), "12207");
        EVENT_CODE_MAP.put(Drive.Files.EmptyRecycle.class.getName(), "12208");
        EVENT_CODE_MAP.put(Drive.Files.Copy.class.getName(), "12209");
        EVENT_CODE_MAP.put(Drive.Files.Get.class.getName(), "12211");
        EVENT_CODE_MAP.put(Drive.Files.List.class.getName(), "12212");
        EVENT_CODE_MAP.put(Drive.Files.Subscribe.class.getName(), "12213");
        EVENT_CODE_MAP.put(Drive.Changes.GetStartCursor.class.getName(), "12300");
        EVENT_CODE_MAP.put(Drive.Changes.List.class.getName(), "12301");
        EVENT_CODE_MAP.put(Drive.Changes.Subscribe.class.getName(), "12302");
        EVENT_CODE_MAP.put(Drive.Channels.Stop.class.getName(), "12400");

    }

    /**
     * Produces code_15_seconds_digits: the event code (or the default when none is given), the
     * business id, the epoch time in whole seconds, and eight random decimal digits that may start
     * with 0. For example, code 12205 at 5000 ms gives "12205_15_5_" followed by digits such as
     * 04718263. The first segment is what getEventCodeFromTraceId and buildReportInfo read back.
     */
    public static String buildTraceId(String eventCode) {
        if (eventCode == null || eventCode.isEmpty()) {
            eventCode = EVENT_OPERATION_TYPE_DEFAULT;
        }

        StringBuilder randomStr = new StringBuilder();
        int charCount = 8;
        Random random = new Random();
        for (int i = 0; i < charCount; i++) {
            randomStr.append(random.nextInt(10));
        }
        return eventCode + "_" + BUSINESS_ID + "_" +
                System.currentTimeMillis() / 1000 + "_" + randomStr;
    }

    /**
     * Returns the default code only for null or empty input. A name not in the map yields null,
     * which buildTraceId then replaces with the default.
     */
    public static String getEventCode(String methodName) {
        if (methodName == null || methodName.isEmpty()) {
            return EVENT_OPERATION_TYPE_DEFAULT;
        }
        return EVENT_CODE_MAP.get(methodName);
    }

    /**
     * Takes the text before the first underscore, so a trace id from buildTraceId gives back its
     * event code; an id with no underscore is returned whole.
     */
    public static String getEventCodeFromTraceId(String traceId) {
        if (traceId == null || traceId.isEmpty()) {
            return EVENT_OPERATION_TYPE_DEFAULT;
        } else {
            return traceId.split("_")[0];
        }
    }

    /**
     * An empty trace id becomes the default code itself, which then also serves as the operation
     * type. Return code, domain, server ip, error reason and the resource fields are left for the
     * caller, and reportEvent drops any report whose return code stays unset.
     */
    public static ReportInfo buildReportInfo(String traceId, String unionId) {
        if (traceId == null || traceId.isEmpty()) {
            traceId = EVENT_OPERATION_TYPE_DEFAULT;
        }
        String code = traceId.split("_")[0];
        ReportInfo reportInfo = new ReportInfo();
        reportInfo.setPackageName(PACKAGE_NAME_PREFIX + AppInfo.packageName);
        reportInfo.setAppId(AppInfo.appId);
        reportInfo.setTraceId(traceId);
        reportInfo.setUnionId(unionId);
        reportInfo.setLogVersion(LOG_VERSION);
        reportInfo.setOperationType(code);
        return reportInfo;
    }

    // 0: not initialized, 1: initialized, 2: failed
    private static int initStatus = 0;

    /**
     * Returns the new status. A success is reused until NationalCodeUtil.invalidTime passes, and
     * after that the whole lookup runs again. The DriveConfig cache is keyed by the union id, and
     * its expiry is stored as a string under the id plus "_time" and compared against the current
     * time in milliseconds.
     */
    public static int initAnalytics(Context context, HttpRequestInitializer initializer) {
        long currentTime = System.currentTimeMillis();
        // A failure is final: nothing in this class resets status 2, so every later call returns
        // it at once without retrying.
        if (initStatus == 2) {
            return initStatus;
        }

        if (initStatus == 1 && currentTime < NationalCodeUtil.invalidTime) {
            return initStatus;
        }

        // Only a DriveCredential can supply a union id, so any other initializer ends
        // initialization here with status 2.
        String unionID = getUnionId(initializer);
        if (TextUtils.isEmpty(unionID)) {
            logger.e("gei id error");
            initStatus = 2;
            return 2;
        }

        DataStore configDataStore = null;
        try {
            // On a read error, the catch below logs it and control falls through to the server
            // request, with whatever store reference was obtained, which may be null.
            configDataStore = DriveDataStoreProvider.getDataStore("DriveConfig");
            if (configDataStore != null) {
                String cachedNationalCode = (String) configDataStore.get(unionID);
                String validTimeStr = (String) configDataStore.get(unionID + "_time");
                // A missing expiry counts as 0, so the cached code is treated as expired and is
                // not used.
                long validTime = (validTimeStr == null) ? 0L : Long.valueOf(validTimeStr);
                if (!TextUtils.isEmpty(cachedNationalCode) && currentTime < validTime) {
                    initStatus = initHiAnalytics(context, cachedNationalCode);
                    return initStatus;
                }
            }
        } catch (IOException e) {
            logger.e("init config error: 900150001");
        }
        // The cast holds because getUnionId returns null for anything but a DriveCredential, and
        // an empty id has already returned above.
        About about = NationalCodeUtil.requestNationalCode(context, (DriveCredential)initializer, GRSRouting.getDriveURL(context));
        String nationalCode = NationalCodeUtil.getValue(about, "nationalCode");
        String domain = NationalCodeUtil.getValue(about, "domain");
        NationalCodeUtil.saveNationalCode(configDataStore, unionID, nationalCode, domain, currentTime);
        if (StringUtils.isNullOrEmpty(nationalCode)) {
            logger.e("get code error: 900150001");
            initStatus = 2;
            return 2;
        }
        initStatus = initHiAnalytics(context, nationalCode);
        logger.i("init config status: " + initStatus);
        return initStatus;
    }

    public static String getUnionId(HttpRequestInitializer initializer) {
        if (!(initializer instanceof DriveCredential)) {
            return null;
        }
        return ((DriveCredential) initializer).getUnionID();
    }

    /**
     * Rebuilds GRS routing for the national code, then points both collect types 0 and 1 at the
     * one HiAnalytics URL that routing yields. If HiAnalytics is already initialized, the builder
     * refreshes the existing config; otherwise it creates one. A missing URL returns 2 before
     * HiAnalytics is touched.
     */
    private static int initHiAnalytics(Context context, String nationalCode) {
        GRSRouting.clear();
        GRSRouting.init(context, nationalCode);
        String analyticsUrl = GRSRouting.getHiAnalyticsURL();
        if (analyticsUrl == null) {
            return 2;
        }
        logger.d("analytics url: " + analyticsUrl);

        HiAnalyticsConf.Builder builder = new HiAnalyticsConf.Builder(context);
        builder.setCollectURL(0, analyticsUrl);
        builder.setCollectURL(1, analyticsUrl);
        if (HiAnalytics.getInitFlag()) {
            builder.refresh(true);
        } else {
            builder.create();
        }

        return 1;
    }

    /**
     * Sends nothing, with no log, while the return code is unset, and logs and returns when the
     * trace id is unset. Every report carries the same thirteen base keys in fixed order, with
     * businessId repeating the operation type and businessType set to the device model. The path,
     * total time and both sizes are added only when a resource path is set. The trace id doubles
     * as the OM event id.
     */
    public static void reportEvent(ReportInfo reportInfo, Map<String, String> eventData) {
        if (reportInfo.getReturnCode() == null || reportInfo.getReturnCode().isEmpty()) {
            return;
        }
        if (reportInfo.getTraceId() == null || reportInfo.getTraceId().isEmpty()) {
            logger.e("report eventID is illegal");
            return;
        }
        LinkedHashMap<String, String> reportObject = new LinkedHashMap<String, String>();
        reportObject.put("packageName", reportInfo.getPackageName());
        reportObject.put("appID", reportInfo.getAppId());
        reportObject.put("traceID", reportInfo.getTraceId());
        reportObject.put("unionID", reportInfo.getUnionId());
        reportObject.put("domain", reportInfo.getDomain());
        reportObject.put("serverIp", reportInfo.getServerIp());
        reportObject.put("returnCode", reportInfo.getReturnCode());
        reportObject.put("errorReason", reportInfo.getErrorReason());
        reportObject.put("operationType", reportInfo.getOperationType());
        reportObject.put("logVersion", reportInfo.getLogVersion());
        reportObject.put("endTrace", reportInfo.getEndTrace());
        reportObject.put("businessId", reportInfo.getOperationType());
        reportObject.put("businessType", Build.MODEL);

        String path = reportInfo.getResourcePath();
        if (path != null && !path.isEmpty()) {
            reportObject.put("totalTime", reportInfo.getTotalTime());
            reportObject.put("sizeDownload", reportInfo.getSizeDownload());
            reportObject.put("sizeUpload", reportInfo.getSizeUpload());
            reportObject.put("resourcePath", reportInfo.getResourcePath());
        }

        // Add the caller's extra event data.
        if (eventData != null) {
            // Caller entries go in last, so a key that matches a base key replaces its value while
            // keeping its original position in the map.
            for (Map.Entry<String, String> entry : eventData.entrySet()) {
                reportObject.put(entry.getKey(), entry.getValue());
            }
        }

        if (reportObject.isEmpty()) {
            logger.e("report object is illegal");
            return;
        }

        // Any exception from HiAnalytics is logged and swallowed here, so it does not reach the
        // caller.
        try {
            HiAnalyticsReporter.reportOMEvent(reportInfo.getTraceId(), reportObject);
        } catch (Exception e) {
            logger.e("onOMEvent error: " + e.toString());
        }
    }

    /**
     * Sends a BI event named drive_sdk_user_action. The appId and action keys are always present,
     * while file name, size and status are left out when null rather than sent as null.
     */
    public static void reportUserAction(String actionType, String fileName, String fileSize, String actionResult) {
        LinkedHashMap<String, String> event = new LinkedHashMap<String, String>();
        event.put("appId", AppInfo.appId);
        event.put("action", actionType);
        if (fileName != null) {
            event.put("fileName", fileName);
        }
        if (fileSize != null) {
            event.put("size", fileSize);
        }

        if (actionResult != null) {
            event.put("status", actionResult);
        }
        HiAnalyticsReporter.reportBIEvent("drive_sdk_user_action", event);
    }
}
