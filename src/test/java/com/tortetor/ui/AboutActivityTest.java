/*
 * Builds two text screens and checks that each label begins with its English text; the About
 * screen must also finish on a single touch-down.
 */
package com.tortetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.tortetor.seer.R;
import com.tortetor.settings.AttributionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheSeerTextAndClosesOnTouch() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Only the opening words are compared, so the rest of the text can change without breaking
        // the test.
        assertTrue(((TextView) about.findViewById(R.id.descriptionText)).getText().toString().startsWith("Seer reads the magnetic field"));
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN at (10, 10), with equal down time and event time, is enough; no UP
        // event follows.
        about.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(about.isFinishing());
    }

    @Test
    public void localizedLabelTakesItsTextFromTheLayoutKey() {
        AttributionsActivity attributions = Robolectric.buildActivity(AttributionsActivity.class).setup().get();
        // The text is looked up from a key named in the layout, not set in code.
        assertTrue(((TextView) attributions.findViewById(R.id.attributionsText)).getText().toString().startsWith("Seer uses open-source software"));
    }
}
