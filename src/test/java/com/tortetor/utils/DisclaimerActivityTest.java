/*
 * Checks two small screens. Accepting the disclaimer closes it and records the acceptance. The app
 * installer, given a package in its "app" extra, opens that package's store page and closes.
 */
package com.tortetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tortetor.seer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerActivityTest {

    // accepting stores disclaimerAccepted, which MainActivity checks on every resume
    @Test
    public void acceptStoresDisclaimerAccepted() {
        DisclaimerActivity a = Robolectric.setupActivity(DisclaimerActivity.class);
        // Clicking accept is the only step needed; no dialog or confirmation follows.
        a.findViewById(R.id.acceptButton).performClick();
        assertTrue(a.isFinishing());
        // The preference is written asynchronously, so it is polled even though the screen is
        // already finishing.
        Wait.until(() -> TorteTor.getBooleanPref("disclaimerAccepted", false));
    }

    // the app installer offers the sibling app's store page
    @Test
    public void appInstallerOpensStorePage() {
        Intent start = new Intent().putExtra("app", "com.tortetor.vox");
        AppInstallerActivity a = Robolectric.buildActivity(AppInstallerActivity.class, start).setup().get();
        a.findViewById(R.id.installButton).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.tortetor.vox", store.getDataString());
        // Leaving for the store also finishes the installer.
        assertTrue(a.isFinishing());
    }
}
