/*
 * Runs the blur helper under Robolectric's native graphics and a plain Application. The input is a
 * 20x20 image, white on its left half and black on its right. The test checks that the size is
 * kept and that the edge is softened.
 */
package com.tortetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    @Test
    public void blurSoftensAnEdgeOnSdk35() {
        Bitmap source = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        // Columns 0 to 9 are white, so the edge lies between x = 9 and x = 10.
        for (int x = 0; x < 10; x++) for (int y = 0; y < 20; y++) source.setPixel(x, y, Color.WHITE);

        Bitmap blurred = BitmapUtils.Companion.blur(source, 5f, ApplicationProvider.getApplicationContext());

        assertEquals(20, blurred.getWidth());
        int left = Color.red(blurred.getPixel(9, 10)), right = Color.red(blurred.getPixel(10, 10));
        // After the blur, the red value on the white side falls below 255 and on the black side
        // rises above 0, while the left stays brighter.
        assertTrue(left < 255 && left > right && right > 0);
    }
}
