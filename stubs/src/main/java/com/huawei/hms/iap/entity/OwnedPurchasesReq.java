// Stand-in for HMS IAP OwnedPurchasesReq: the kind of owned purchases to list (the stand-in store has one kind).
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {

    public void setPriceType(int priceType) {
    }
}
