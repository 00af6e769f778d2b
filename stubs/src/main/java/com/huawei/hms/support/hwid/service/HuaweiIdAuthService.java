// Stand-in for HMS account kit HuaweiIdAuthService: gives the sign-in Intent (its result is the local account).
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

public class HuaweiIdAuthService {
    public Intent getSignInIntent() {
        return new Intent("com.huawei.hms.support.hwid.SIGN_IN");
    }
}
