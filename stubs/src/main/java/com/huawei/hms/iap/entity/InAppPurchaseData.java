// Stand-in for HMS IAP InAppPurchaseData: parses one purchase record from its JSON.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final JSONObject json;

    public InAppPurchaseData(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    // Absent for a real (non-sandbox) purchase.
    public int getPurchaseType() {
        return json.optInt("purchaseType", -1);
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", -1);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductName() {
        return json.optString("productName");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }
}
