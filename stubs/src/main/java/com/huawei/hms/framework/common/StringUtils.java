// Stand-in for the HMS common StringUtils: locale-independent lower case.
package com.huawei.hms.framework.common;

import java.util.Locale;

public class StringUtils {
    public static String toLowerCase(String str) {
        return str == null ? null : str.toLowerCase(Locale.ROOT);
    }
}
