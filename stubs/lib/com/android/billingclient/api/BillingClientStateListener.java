package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing (com.android.billingclient:billing, served only from Google's Maven repository, and needing the Play Store); see BillingClient. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result); void onBillingServiceDisconnected();
}
