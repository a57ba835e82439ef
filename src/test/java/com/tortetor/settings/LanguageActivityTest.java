/*
 * Drives the language list under Robolectric with two languages configured. It finds the rows by
 * their displayed names and taps French, expecting the purchase popup. It then taps English,
 * expecting the choice to be stored and the screen to close.
 */
package com.tortetor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.tortetor.seer.R;

import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The language chooser; a language beyond the device's is locked for free users. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class LanguageActivityTest {

    @Test
    public void lockedLanguageOpensThePurchasePopupAndAFreeOneIsChosen() {
        // Set before the activity is built, so the list it creates during setup is filled from
        // these two codes.
        TorteTor.setLanguages(new String[]{"en", "fr"});
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.languageList);
        // Rows are found by the text they show rather than by position, so the adapter's order
        // does not matter; a name that is not found leaves -1.
        int french = -1, english = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes getView inflate a fresh row on each call; the label is read
            // from that row's languageName view.
            String name = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.languageName)).getText().toString();
            if (name.equals("French")) french = i;
            if (name.equals("English")) english = i;
        }
        // Clicking a detached row only works if the adapter puts the click handler on the row view
        // itself.
        list.getAdapter().getView(french, null, list).performClick();
        // getNextStartedActivity returns the first intent started since the last check, here the
        // popup.
        assertEquals(PurchasePopupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        list.getAdapter().getView(english, null, list).performClick();
        // The preference is written asynchronously, so it is polled rather than read once.
        Wait.until(() -> TorteTor.getStringPref("languageCode", "").equals("en"));
        assertTrue(activity.isFinishing());
    }
}
