package setup;

import android.app.Activity;

import com.tortetor.billing.BillingManager;

/**
 * Billing bootstrap of the launcher screen: connects the BillingManager once per process.
 */
public final class PurchaseInit {
    public static void init(Activity activity) {
        BillingManager.getInstance().connect(activity.getApplicationContext());
    }
}
