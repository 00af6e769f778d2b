// Stand-in for HMS IAP com.huawei.hms.iap.Iap: hands out the unpaid IapClient; only a test may register an owned purchase.
package com.huawei.hms.iap;

import android.app.Activity;

public class Iap {
    static String ownedPurchaseForTest;

    public static IapClient getIapClient(Activity activity) {
        return new IapClient();
    }

    // For tests only: the InAppPurchaseData JSON that obtainOwnedPurchases reports as owned (null clears it).
    public static void setOwnedPurchaseForTest(String inAppPurchaseDataJson) {
        ownedPurchaseForTest = inAppPurchaseDataJson;
    }
}
