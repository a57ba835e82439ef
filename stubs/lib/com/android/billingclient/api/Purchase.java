package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing (com.android.billingclient:billing, served only from Google's Maven repository, and needing the Play Store); see BillingClient. */
public final class Purchase {
    private final List<String> products;
    private final String orderId;
    private final long purchaseTime;

    Purchase(List<String> products, String orderId, long purchaseTime) {
        this.products = products;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
