/*
 * Drives SettingsActivity under Robolectric and checks that its choices land in the preferences
 * read through TorteTor and come back when a new activity is built. Each test changes controls by
 * clicking or setting progress, hands until the preference values it expects, and then reopens the
 * screen to check the restored state. The second test also covers the purchase screen and the
 * warning dialog that come before the 1080P choice is accepted.
 */
package com.tortetor.seer;

import static com.tortetor.utils.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.utils.TorteTor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Each call builds a new SettingsActivity and takes it through setup to resumed, so a second
     * call reads whatever the first left in the preferences.
     */
    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void resolutionSensitivityAndDataLimitPersist() throws Exception {
        SettingsActivity settings = open();
        settings.findViewById(R.id.o540PButton).performClick();
        ((SeekBar) settings.findViewById(R.id.definitionControl)).setProgress(4);
        // Turning the limit on shows the reason card, and this is the click the later limitData
        // check relies on.
        settings.findViewById(R.id.dataLimitToggle).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.dataLimitReasonCard).getVisibility());
        ((SeekBar) settings.findViewById(R.id.dataLimitSlider)).setProgress(46);
        // At progress 46 the label shows the infinity sign with MB, while the dataLimit expected
        // below is 51, so the slider position and the stored number differ.
        assertEquals("\u221eMB", ((TextView) settings.findViewById(R.id.dataLimitText)).getText().toString());
        // The writes may land after the clicks return, so all four values are awaited together:
        // slider 46 stored as 51, sensitivity progress 4 stored as 5, limitData true and
        // resolution 540P.
        until(() -> TorteTor.getIntPref("dataLimit", 15) == 51 && TorteTor.getIntPref("dictionarySensitivity", 10) == 5
                && TorteTor.getBooleanPref("limitData", false) && TorteTor.getStringPref("videoResolution", "").equals("540P"));

        // The new activity reads the same preferences, so each control must come back as set
        // above, and 720P must not be selected alongside 540P.
        SettingsActivity reopened = open();
        assertTrue(reopened.findViewById(R.id.o540PButton).isSelected());
        assertFalse(reopened.findViewById(R.id.hd720PButton).isSelected());
        assertEquals(4, ((SeekBar) reopened.findViewById(R.id.definitionControl)).getProgress());
        assertTrue(((SwitchCompat) reopened.findViewById(R.id.dataLimitToggle)).isChecked());
        assertEquals(46, ((SeekBar) reopened.findViewById(R.id.dataLimitSlider)).getProgress());
    }

    @Test
    public void hd1080PIsForSubscribersAfterAWarning() throws Exception {
        SettingsActivity settings = open();
        settings.findViewById(R.id.hd1080PButton).performClick();
        // Without a subscription the tap starts the purchase popup and the selection stays on
        // 720P.
        Intent purchase = shadowOf(settings).getNextStartedActivity();
        assertEquals(PurchasePopupActivity.class.getName(), purchase.getComponent().getClassName());
        assertTrue(settings.findViewById(R.id.hd720PButton).isSelected());
        assertFalse(settings.findViewById(R.id.hd1080PButton).isSelected());

        ScreenTestSupport.subscribe();
        settings.findViewById(R.id.hd1080PButton).performClick();
        // With a subscription the tap shows a warning first, and 1080P stays unselected until the
        // dialog's positive button is pressed.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(settings.findViewById(R.id.hd1080PButton).isSelected());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming stores both the resolution and the flag that the warning was shown, and a
        // newly opened screen then selects 1080P.
        until(() -> TorteTor.getStringPref("videoResolution", "").equals("1080P")
                && TorteTor.getBooleanPref("hasShownVideoResolutionWarning", false));
        assertTrue(open().findViewById(R.id.hd1080PButton).isSelected());
    }
}
