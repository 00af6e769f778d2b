// Stand-in for HMS account kit HuaweiIdAuthService: gives the sign-in Intent (its result is the local account).
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;

import java.util.ArrayList;

public class HuaweiIdAuthService {
    public static final String ACTION_SIGN_IN = "com.huawei.hms.support.hwid.SIGN_IN";
    private final HuaweiIdAuthParams params;

    public HuaweiIdAuthService(HuaweiIdAuthParams params) {
        this.params = params;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope s : params.getScopeList()) {
            scopes.add(s.toString());
        }
        return new Intent(ACTION_SIGN_IN).putStringArrayListExtra("scopes", scopes);
    }
}
