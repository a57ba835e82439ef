/*
 * Opens the Halloween offer once billing holds product details and checks its countdown label and
 * price text. It then taps purchase and expects the screen to fall back: message and purchase
 * button shown, progress hidden, and no subscription.
 */
package com.tortetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tortetor.seer.R;

import com.tortetor.billing.BillingManager;
import com.tortetor.seer.ScreenTestSupport;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HalloweenViewTest {
    @Test
    public void showsTheOfferAndCountdownAndAPurchaseFailsBack() {
        // the launcher connects billing and names its products; the store answers later
        ScreenTestSupport.createLauncher();
        // The test reads subscriptionDetails itself below, so the offer is built only after the
        // store's answer has been stored.
        Wait.until(() -> BillingManager.getInstance().subscriptionDetails != null);
        HalloweenView offer = Robolectric.setupActivity(HalloweenView.class);
        // Days left is 32 minus today's day of the month. On the 30th that gives 2, shown as "2
        // days left"; on the 31st it gives 1, which uses the localized 1DayLeft text.
        int day = 32 - Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        String expected = day <= 1 ? TorteTor.getLocalizedString(offer, "1DayLeft") : day + " days left";
        assertEquals(expected, ((TextView) offer.findViewById(R.id.daysLeftLabel)).getText().toString());
        // The price is the formatted price of the first pricing phase of the first offer.
        String price = BillingManager.getShared().subscriptionDetails.getSubscriptionOfferDetails().get(0)
                .getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        assertTrue(((TextView) offer.findViewById(R.id.costDescription)).getText().toString().contains(price));

        offer.findViewById(R.id.purchaseButton).performClick();
        // Idling the main looper runs the posted purchase result, so the views are updated before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, offer.findViewById(R.id.messageLabel).getVisibility());
        assertEquals(View.VISIBLE, offer.findViewById(R.id.purchaseContainer).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.progressView).getVisibility());
        assertFalse(TorteTor.isSubscribed());
    }
}
