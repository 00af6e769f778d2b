/*
 * Fixed lookup from numeric event codes to readable event names, filled once in a static block
 * when the class loads and exposed as a public mutable map. Every code that
 * ReportHelper.EVENT_CODE_MAP assigns to a request class appears here. The upload, download and
 * permission codes here have no request class mapped to them there.
 */
package com.huawei.cloud.client.report;

import java.util.HashMap;

/**
 * event names
 */
public class EventNames {
    public static final HashMap<String, String> EVENT_NAMES = new HashMap<String, String>();

    static {
        // The entries are not written in numeric order, and a HashMap keeps no order, so iteration
        // order is unspecified.
        EVENT_NAMES.put("12100", "drive_sdk_about_get");
        EVENT_NAMES.put("12205", "drive_sdk_create_file");
        EVENT_NAMES.put("12207", "drive_sdk_delete_file");
        EVENT_NAMES.put("12208", "drive_sdk_emptyrecycle_file");
        EVENT_NAMES.put("12209", "drive_sdk_copy_file");
        EVENT_NAMES.put("12211", "drive_sdk_get_file");
        EVENT_NAMES.put("12213", "drive_sdk_watch_file");
        EVENT_NAMES.put("12206", "drive_sdk_update_file");
        EVENT_NAMES.put("12212", "drive_sdk_list_file");
        EVENT_NAMES.put("12214", "drive_sdk_upload_file");
        EVENT_NAMES.put("12215", "drive_sdk_download_file");
        EVENT_NAMES.put("12300", "drive_sdk_changes_get_start_pagecursor");
        EVENT_NAMES.put("12301", "drive_sdk_changes_list");
        EVENT_NAMES.put("12302", "drive_sdk_changes_watch");
        EVENT_NAMES.put("12400", "drive_sdk_channels_stop");

        EVENT_NAMES.put("12500", "drive_sdk_create_permission");
        EVENT_NAMES.put("12501", "drive_sdk_delete_permission");
        EVENT_NAMES.put("12502", "drive_sdk_get_permission");
        EVENT_NAMES.put("12503", "drive_sdk_list_permission");
        EVENT_NAMES.put("12504", "drive_sdk_update_permission");
    }
}
