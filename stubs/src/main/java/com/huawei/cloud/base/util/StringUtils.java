// Stand-in for the Drive SDK com.huawei.cloud.base.util.StringUtils: null-or-empty test.
package com.huawei.cloud.base.util;

public class StringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
