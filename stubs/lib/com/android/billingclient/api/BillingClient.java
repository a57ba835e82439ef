package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing is served only
 * from Google's Maven repository and needs the Play Store). Called members only, in simplified form:
 * it connects (answering later, on the main thread, as the real client does), offers every product
 * asked for at a fixed price, owns no purchase, and every purchase flow ends with USER_CANCELED, so
 * the user stays unpaid.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    public interface ProductType {
        String SUBS = "subs";
        String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** As the real client does, answers later, on the main thread. */
    public void startConnection(BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(List<String> productIds, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        for (String id : productIds) if (id != null) list.add(new ProductDetails(id, "$8.99"));
        l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener l) {
        l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>());
    }

    public BillingResult launchBillingFlow(Activity activity, ProductDetails product) {
        if (!ready) return new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE);
        if (listener != null) listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }
}
