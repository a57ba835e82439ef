package com.tortetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.tortetor.billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LimitsAndLocalizationTest {

    /** The free daily 10 MB of seer, the user's own cap, the daily reset, and subscribers' exemption. */
    @Test
    public void dataLimits() {
        TorteTor app = ApplicationProvider.getApplicationContext();
        TorteTor.setStringPref("dataUsageDate", "2020-01-01");
        TorteTor.setLongPref("freeDataUsageBytes", 20000000L);
        TorteTor.setBooleanPref("limitData", true);
        TorteTor.setIntPref("dataLimit", 1);
        Wait.until(() -> TorteTor.getIntPref("dataLimit", 15) == 1 && TorteTor.getBooleanPref("limitData", false)
                && TorteTor.getLongPref("freeDataUsageBytes", 0) == 20000000L);
        app.refreshLimits();
        assertFalse(TorteTor.isFreeDataLimitExceeded()); // a new day starts from zero
        TorteTor.addDataUsage(10000000);
        assertFalse(TorteTor.isFreeDataLimitExceeded()); // reaching the limit is not above it
        TorteTor.addDataUsage(1);
        assertTrue(TorteTor.isFreeDataLimitExceeded());
        assertTrue(TorteTor.isPremiumDataLimitExceeded()); // 1 MB own cap, not on Wi-Fi
        BillingManager.getInstance().updateSubscription("seer_subscription", "t", System.currentTimeMillis() + 86400000L, null, null, true, "seer", null);
        assertFalse(TorteTor.isFreeDataLimitExceeded());
    }

    /** Texts come from assets/localized.txt by LanguageCode, then string resources, then the key itself. */
    @Test
    public void localizedStrings() {
        TorteTor app = ApplicationProvider.getApplicationContext();
        assertEquals("The purchase was not completed.", TorteTor.translate(app, "PurchaseNotCompleted"));
        assertEquals("The purchase was not completed.", TorteTor.getLocalizedString(app, "purchasenotcompleted"));
        assertEquals("en", TorteTor.getLocalizedString(app, "LanguageCode"));
        assertEquals("NoSuchKey", StringUtilsKt.localize("NoSuchKey"));
    }
}
