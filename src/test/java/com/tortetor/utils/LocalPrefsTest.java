/*
 * Writes one local preference of each type and polls until all of them read back. It then checks
 * that the name idp is not a key in the tortetor preferences file, and that an unwritten float
 * returns its default.
 */
package com.tortetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Local preferences, stored under hashed keys. */
@RunWith(RobolectricTestRunner.class)
public class LocalPrefsTest {

    @Test
    public void everyTypeRoundTripsUnderAHashedKey() {
        TorteTor.setStringPref("videoLayout", "TIKTOK");
        TorteTor.setBooleanPref("mute", true);
        TorteTor.setIntPref("tipCounter", 4);
        TorteTor.setLongPref("installDate", 123L);
        TorteTor.saveFloatSetting("idp", 63.5f);
        // The writes land asynchronously, so all five values are polled together.
        Wait.until(() -> TorteTor.getStringPref("videoLayout", "").equals("TIKTOK") && TorteTor.getBoolean("mute", false)
                && TorteTor.getIntPref("tipCounter", 0) == 4 && TorteTor.getLongPref("installDate", 0) == 123L
                && TorteTor.getFloatSetting("idp", 0) == 63.5f);
        Context app = ApplicationProvider.getApplicationContext();
        assertFalse(app.getSharedPreferences("tortetor", Context.MODE_PRIVATE).contains("idp"));
        // k1 was never written, so the default 1.0 comes back; a delta of 0 demands an exact
        // match.
        assertEquals(1.0f, TorteTor.getFloatSetting("k1", 1.0f), 0);
    }
}
