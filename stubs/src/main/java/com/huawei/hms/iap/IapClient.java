// Stand-in for HMS IAP com.huawei.hms.iap.IapClient: a store that lists products but takes no payment, so nothing is owned.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IapClient {
    IapClient() {
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        // Always succeeds here; the real IapClient fails if no account is signed in or IAP is
        // unsupported.
        return Task.call(() -> new IsEnvReadyResult(new Status(OrderStatusCode.ORDER_STATE_SUCCESS, "ok")));
    }

    // Price of every product, setting "iap.stub.price".
    public Task<ProductInfoResult> obtainProductInfo(final ProductInfoReq req) {
        return Task.call(() -> {
            List<ProductInfo> list = new ArrayList<>();
            for (String id : req.getProductIds()) {
                list.add(new ProductInfo(id, System.getProperty("iap.stub.price", "¥18.00")));
            }
            return new ProductInfoResult(list);
        });
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(final PurchaseIntentReq req) {
        return Task.call(() -> {
            // Always fails here; the real IapClient returns a result that opens payment.
            throw new IapApiException(new Status(OrderStatusCode.ORDER_STATE_FAILED,
                    "no payment service here: " + req.getProductId()));
        });
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return Task.call(() -> new OwnedPurchasesResult(Iap.ownedPurchaseForTest == null
                ? Collections.<String>emptyList() : Collections.singletonList(Iap.ownedPurchaseForTest)));
    }

    // No payment is ever made here.
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, null);
    }
}
