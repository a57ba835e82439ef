/*
 * Checks that VideoLayoutActivityOriginal gives its preview a different fill colour for each
 * layout button and stores the choice under videoLayout. A picker reopened afterwards must show
 * the stored layout's colour before any click.
 */
package com.tortetor.seer;

import static com.tortetor.utils.Wait.until;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.tortetor.utils.TorteTor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoLayoutActivityOriginalTest {

    private static int preview(VideoLayoutActivityOriginal picker) {
        // Reads the preview's solid fill colour; the casts throw if the image view holds any other
        // kind of drawable.
        return ((GradientDrawable) ((ImageView) picker.findViewById(R.id.layoutPreview)).getDrawable()).getColor().getDefaultColor();
    }

    @Test
    public void storesTheChosenLayoutAndShowsItsPreview() throws Exception {
        VideoLayoutActivityOriginal picker = Robolectric.buildActivity(VideoLayoutActivityOriginal.class).setup().get();
        assertEquals(0xFF2E7D32, preview(picker));

        picker.findViewById(R.id.layoutTiktokButton).performClick();
        assertEquals(0xFFD81B60, preview(picker));
        // The write must land before the second picker is built, because that picker reads it when
        // it opens.
        until(() -> TorteTor.getStringPref("videoLayout", "").equals("TIKTOK"));

        VideoLayoutActivityOriginal reopened = Robolectric.buildActivity(VideoLayoutActivityOriginal.class).setup().get();
        assertEquals(0xFFD81B60, preview(reopened));
        reopened.findViewById(R.id.layoutInstaReelsButton).performClick();
        assertEquals(0xFFF57C00, preview(reopened));
    }
}
