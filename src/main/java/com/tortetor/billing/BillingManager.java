/*
 * Holds one shared Play Billing client: connect builds it once, looks up details for the ids given
 * to setProducts, and reloads owned subscriptions, moving state from NOT_CONNECTED through LOADING
 * to READY or UNAVAILABLE. Purchases from a reload, a restore or a finished billing flow all pass
 * through recordPurchases into updateSubscription. updateSubscription writes each field to every
 * sibling app's provider and then refreshes TorteTor's subscription state. launchPurchase parks
 * its listener in purchaseListener until onPurchasesUpdated hands it the outcome. The details
 * lookup reads products when setup finishes, so the ids need to be set by then.
 */
package com.tortetor.billing;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.tortetor.utils.TorteTor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's subscriptions over Google Play Billing. Subscriptions, whether bought in the store or
 * reported by the backend's check-in, are written to the store shared by the sibling apps under
 * subscription_<variant>[_...] (the bundle's owner and product as subscription_user_id and
 * subscription_product_id), where TorteTor.refreshSubscription reads them.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * NOT_CONNECTED before connect and after a disconnect, LOADING while setting up, READY once a
     * purchase query has answered, UNAVAILABLE when setup is refused.
     */
    public enum State { NOT_CONNECTED, LOADING, READY, UNAVAILABLE }

    /** Implementers override the callbacks they need. */
    public interface BillingListener {
        default void onResult(int billingResult) {}
        default void onDone() {}
        default void onPurchaseError(int responseCode) {}
        default void onPurchaseComplete() {}
    }

    /**
     * The single instance that both getInstance and getShared return.
     */
    private static final BillingManager shared = new BillingManager();
    private static String[] products = new String[0];

    public State state = State.NOT_CONNECTED;
    /**
     * Set by the details query in connect when an answered id equals products[0] (this field) or
     * products[1] (bundleDetails). Null until then, which launchPurchase treats like an unready
     * client.
     */
    public ProductDetails subscriptionDetails;
    public ProductDetails bundleDetails;

    private BillingClient client;
    /**
     * Listener of the billing flow in progress. onPurchasesUpdated takes it and clears it.
     */
    private BillingListener purchaseListener;

    public static BillingManager getInstance() {
        return shared;
    }

    public static BillingManager getShared() {
        return shared;
    }

    /** The store ids: this app's subscription, the bundle subscription, then other products (may be null). */
    public static void setProducts(String subscription, String bundleSubscription, String p3, String p4, String p5, String p6, String p7, String p8) {
        // Positions matter: connect matches index 0 to subscriptionDetails and index 1 to
        // bundleDetails. The remaining ids are only queried.
        products = new String[]{subscription, bundleSubscription, p3, p4, p5, p6, p7, p8};
    }

    public static boolean isAvailable() {
        return shared.client != null && shared.client.isReady();
    }

    public synchronized void connect(Context context) {
        // Once a client exists, later calls return here, even after a refused setup or a
        // disconnect, because client is never reset.
        if (client != null) return;
        state = State.LOADING;
        client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // A non-OK setup skips both queries and leaves state UNAVAILABLE.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    state = State.UNAVAILABLE;
                    return;
                }
                client.queryProductDetailsAsync(Arrays.asList(products), (r, details) -> {
                    for (ProductDetails d : details) {
                        if (d.getProductId().equals(products[0])) subscriptionDetails = d;
                        else if (d.getProductId().equals(products[1])) bundleDetails = d;
                    }
                });
                // Runs alongside the details query without waiting for it. state turns READY when
                // this purchase query answers, whatever its response code.
                reloadPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only state changes here; client stays set.
                state = State.NOT_CONNECTED;
            }
        });
    }

    /** Asks the store for the owned subscriptions and records them; the state is READY afterwards. */
    public void reloadPurchases() {
        // Does nothing before connect has built a client.
        if (client == null) return;
        client.queryPurchasesAsync(BillingClient.ProductType.SUBS, (result, purchases) -> {
            recordPurchases(purchases);
            state = State.READY;
        });
    }

    public static void restorePurchases(BillingListener listener, boolean showMessage, boolean silent) {
        // Without a ready client, the listener hears SERVICE_UNAVAILABLE and then onDone at once,
        // on the caller's thread.
        if (!isAvailable()) {
            listener.onResult(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
            listener.onDone();
            return;
        }
        // Unlike reloadPurchases, this reports the response code to the listener and leaves state
        // as it is.
        shared.client.queryPurchasesAsync(BillingClient.ProductType.SUBS, (result, purchases) -> {
            shared.recordPurchases(purchases);
            listener.onResult(result.getResponseCode());
            listener.onDone();
        });
    }

    public static void launchPurchase(Activity activity, ProductDetails product, String offerToken, BillingListener listener) {
        // A product still null because its details have not arrived fails the same way as a
        // missing client.
        if (!isAvailable() || product == null) {
            listener.onPurchaseError(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
            return;
        }
        // Replaces any earlier listener. onPurchasesUpdated reports to whichever listener is
        // stored when it arrives.
        shared.purchaseListener = listener;
        BillingResult result = shared.client.launchBillingFlow(activity, product);
        // The identity check keeps the listener from hearing twice if onPurchasesUpdated has
        // already taken and cleared it.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK && shared.purchaseListener == listener) {
            shared.purchaseListener = null;
            listener.onPurchaseError(result.getResponseCode());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cleared before dispatch, so a given listener hears one outcome from this path.
        BillingListener listener = purchaseListener;
        purchaseListener = null;
        // An OK result with a null or empty list still reaches onPurchaseError, with code OK.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            recordPurchases(purchases);
            if (listener != null) listener.onPurchaseComplete();
        } else if (listener != null) {
            listener.onPurchaseError(result.getResponseCode());
        }
    }

    /** A store purchase counts from now on; the next reload or check-in renews it. */
    private void recordPurchases(List<Purchase> purchases) {
        if (purchases == null) return;
        for (Purchase p : purchases) {
            for (String product : p.getProducts()) {
                // Each product of each purchase makes one call, with expiry set to now. includes
                // is the fixed list original,sls,vox,seer, so a bundle recorded here covers those
                // four variants.
                updateSubscription(product, p.getOrderId(), System.currentTimeMillis(), TorteTor.getSessionUserId(),
                        TorteTor.getEmail(), true, TorteTor.appVariant, "original,sls,vox,seer");
            }
        }
    }

    /**
     * Records one subscription in every sibling app's store, then recomputes the subscription
     * state. A product with "bundle" in its id is the bundle, covering the variants in includes.
     */
    public void updateSubscription(String product, String originalTransactionId, long expiryMs, String userId,
                                   String email, boolean willRenew, String app, String includes) {
        // For product seer_monthly and app seer, the keys are subscription_seer plus its
        // _transaction_id, _product_id, _user_id, _email and _renews. For bundle_yearly the prefix
        // is subscription_bundle, but product and user go to subscription_product_id and
        // subscription_user_id.
        String prefix = "subscription_" + (product.contains("bundle") ? "bundle" : app);
        boolean bundle = product.contains("bundle");
        put("long", prefix, expiryMs);
        put("string", prefix + "_transaction_id", originalTransactionId);
        put("string", bundle ? "subscription_product_id" : prefix + "_product_id", product);
        // A null user id or email is stored as an empty string.
        put("string", bundle ? "subscription_user_id" : prefix + "_user_id", userId == null ? "" : userId);
        put("string", prefix + "_email", email == null ? "" : email);
        put("boolean", prefix + "_renews", willRenew);
        // With includes null, the bundle covers only the given app.
        if (bundle) put("string", "subscription_bundle_includes", includes == null ? app : includes);
        // Runs after all writes, which put makes synchronously, so the refresh reads the new
        // values.
        TorteTor.getInstance().refreshSubscription();
    }

    /** Writes at once (not on TorteTor's writer threads), so that the refresh right after sees it. */
    private static void put(String type, String key, Object value) {
        // Each key is inserted into each of the five apps. A plain subscription makes 6 keys × 5 =
        // 30 inserts, and a bundle makes 7 × 5 = 35.
        for (AppRegistry.AppEntry app : AppRegistry.APPS) {
            try {
                ContentValues values = new ContentValues();
                // The ContentValues type follows the value's class and must agree with the type
                // segment of the URI, e.g. a Long with "long".
                if (value instanceof Long) values.put(key, (Long) value);
                else if (value instanceof Boolean) values.put(key, (Boolean) value);
                else values.put(key, (String) value);
                Uri uri = Uri.parse("content://" + app.packageName + ".contentProvider/" + type + "/" + key);
                // An exception from one app's provider is ignored, and the loop goes on to the
                // next app.
                TorteTor.getInstance().getContentResolver().insert(uri, values);
            } catch (Exception ignored) {
            }
        }
    }
}
