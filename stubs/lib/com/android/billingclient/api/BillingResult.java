package com.android.billingclient.api;

/** Stand-in for Google Play Billing (com.android.billingclient:billing, served only from Google's Maven repository, and needing the Play Store); see BillingClient. */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return "";
    }
}
