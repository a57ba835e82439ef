/*
 * Opens MerchActivity and checks that its product title reads "Merch store" and that the close
 * button finishes the activity.
 */
package com.tortetor.billing;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.tortetor.seer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MerchActivityTest {
    @Test
    public void showsTheStoreAndCloses() {
        MerchActivity merch = Robolectric.setupActivity(MerchActivity.class);
        assertEquals("Merch store", ((TextView) merch.findViewById(R.id.productTitle)).getText().toString());
        merch.findViewById(R.id.closeButton).performClick();
        // isFinishing turns true right after finish(), so no looper idling is needed.
        assertEquals(true, merch.isFinishing());
    }
}
