// Stand-in for the Drive SDK Preconditions: argument checks.
package com.huawei.cloud.base.util;

public class Preconditions {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
