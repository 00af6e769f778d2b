// Stand-in for the Drive SDK DriveCredential: the signed-in user's union id and access token.
package com.huawei.cloud.base.auth;

import com.huawei.cloud.base.http.HttpRequestInitializer;

public class DriveCredential implements HttpRequestInitializer {
    private final String unionId;
    private final AccessMethod accessMethod;
    private String accessToken;

    private DriveCredential(String unionId, AccessMethod accessMethod) {
        this.unionId = unionId;
        this.accessMethod = accessMethod;
    }

    public DriveCredential setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    // A missing token is fetched again through the AccessMethod.
    public String getAccessToken() {
        if ((accessToken == null || accessToken.isEmpty()) && accessMethod != null) {
            accessToken = accessMethod.refreshToken();
        }
        return accessToken;
    }

    public String getUnionID() {
        return unionId;
    }

    public interface AccessMethod {
        String refreshToken();
    }

    public static class Builder {
        private final String unionId;
        private final AccessMethod accessMethod;

        public Builder(String unionId, AccessMethod accessMethod) {
            this.unionId = unionId;
            this.accessMethod = accessMethod;
        }

        public DriveCredential build() {
            return new DriveCredential(unionId, accessMethod);
        }
    }
}
