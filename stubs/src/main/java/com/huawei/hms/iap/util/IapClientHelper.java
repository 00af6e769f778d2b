// Stand-in for HMS IAP IapClientHelper: reads the return code from a result Intent.
package com.huawei.hms.iap.util;

import android.content.Intent;

import com.huawei.hms.iap.entity.OrderStatusCode;

public class IapClientHelper {
    public static int parseRespCodeFromIntent(Intent data) {
        return data.getIntExtra("returnCode", OrderStatusCode.ORDER_STATE_FAILED);
    }
}
