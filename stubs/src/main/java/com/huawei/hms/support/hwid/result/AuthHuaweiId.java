// Stand-in for HMS account kit AuthHuaweiId: the signed-in (local) account's access token and union id.
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {
    private final String accessToken;
    private final String unionId;

    public AuthHuaweiId(String accessToken, String unionId) {
        this.accessToken = accessToken;
        this.unionId = unionId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUnionId() {
        return unionId;
    }
}
