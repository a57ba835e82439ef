/*
 * Checks the Ganzfeld promo's buy and close buttons. Buy starts the shop screen for the lens SKU,
 * and the test builds that shop screen from the started intent to check that it shows the product
 * as unavailable. Close finishes the promo.
 */
package com.tortetor.seer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.tortetor.billing.ShopifyPurchaseActivity;
import com.tortetor.utils.TorteTor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GanzfeldPromoTest {
    @Test
    public void buyOpensTheLensProductThatCannotBeBoughtHere() {
        GanzfeldPromoActivity promo = Robolectric.setupActivity(GanzfeldPromoActivity.class);
        promo.findViewById(R.id.buyButton).performClick();
        // Robolectric records started activities instead of launching them; this takes the intent
        // the buy tap produced.
        Intent intent = shadowOf(promo).getNextStartedActivity();
        assertEquals(ShopifyPurchaseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("GTLENS1", intent.getStringExtra("sku"));
        // Replays the recorded intent into a real shop activity, so the test sees what the shop
        // shows for that SKU.
        ShopifyPurchaseActivity shop = Robolectric.buildActivity(ShopifyPurchaseActivity.class, intent).setup().get();
        assertEquals("TorteTor Lens", ((TextView) shop.findViewById(R.id.productTitle)).getText().toString());
        // Compared against the app's localized string rather than a literal, so the check holds in
        // any locale.
        assertEquals(TorteTor.getLocalizedString(shop, "ProductUnavailable"), ((TextView) shop.findViewById(R.id.productMessage)).getText().toString());
        promo.findViewById(R.id.closeButton).performClick();
        assertEquals(true, promo.isFinishing());
    }
}
