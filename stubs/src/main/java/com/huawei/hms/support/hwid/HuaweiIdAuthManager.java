// Stand-in for HMS account kit HuaweiIdAuthManager: signs in a local account whose union id and token are kept per app install.
package com.huawei.hms.support.hwid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import java.util.UUID;

public class HuaweiIdAuthManager {
    private static Context appContext;

    public static HuaweiIdAuthService getService(Activity activity, HuaweiIdAuthParams params) {
        appContext = activity.getApplicationContext();
        return new HuaweiIdAuthService();
    }

    // No result data means the sign-in was cancelled.
    public static Task<AuthHuaweiId> parseAuthResultFromIntent(final Intent data) {
        return Task.call(() -> {
            if (data == null || appContext == null) {
                throw new ApiException(new Status(2012, "sign in cancelled"));
            }
            // Unlike HMS, which reads the signed-in account from the Intent, this stub ignores the
            // Intent's extras and returns a random union id and token created once per install.
            SharedPreferences pref = appContext.getSharedPreferences("hwid_local_account", Context.MODE_PRIVATE);
            if (!pref.contains("unionId")) {
                pref.edit().putString("unionId", UUID.randomUUID().toString().replace("-", ""))
                        .putString("accessToken", UUID.randomUUID().toString()).commit();
            }
            return new AuthHuaweiId(pref.getString("accessToken", null), pref.getString("unionId", null));
        });
    }
}
