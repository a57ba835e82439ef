/*
 * Starts the launcher so billing connects, then waits until the store has supplied subscription
 * details before opening the purchase popup. The popup gets localization keys as its title and
 * description extras plus a dark flag. A subscribe click is expected to end with a visible "not
 * completed" status while the user stays non-premium.
 */
package com.tortetor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.tortetor.seer.R;
import com.tortetor.seer.ScreenTestSupport;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The purchase popup a gate opens shows its texts, and a purchase there goes to the store and ends unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchasePopupActivityTest {

    @Test
    public void purchaseReachesTheStoreAndEndsUnpaid() {
        // the launcher connects billing and names its products; the store answers later
        ScreenTestSupport.createLauncher();
        // The store answers after the launcher returns, so the popup is opened only once
        // subscriptionDetails is set.
        Wait.until(() -> BillingManager.getInstance().subscriptionDetails != null);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), PurchasePopupActivity.class)
                .putExtra("title", "DictionaryLanguageErrorTitle")
                .putExtra("description", "DictionaryLanguageErrorDescription")
                .putExtra("isDark", true);
        PurchasePopupActivity popup = Robolectric.buildActivity(PurchasePopupActivity.class, intent).setup().get();
        // The title extra is a localization key, and the view shows its translation.
        assertEquals("Language locked", ((TextView) popup.findViewById(R.id.purchaseTitle)).getText().toString());

        popup.findViewById(R.id.purchaseSubscribeButton).performClick();
        // Runs the callbacks posted by the purchase flow before the status view is checked.
        ShadowLooper.idleMainLooper();
        TextView status = popup.findViewById(R.id.purchaseStatus);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("The purchase was not completed.", status.getText().toString());
        assertFalse(TorteTor.isPremium());
    }
}
