// Stand-in for HMS account kit HuaweiIdAuthParams: a sign-in request's parameters (the local account needs none).
package com.huawei.hms.support.hwid.request;

public class HuaweiIdAuthParams {
    public static final HuaweiIdAuthParams DEFAULT_AUTH_REQUEST_PARAM = new HuaweiIdAuthParams();
}
