/*
 * Checks that the lens calibration sliders write settings in inches and that the stereoscopic
 * renderer projects with them. The test moves four sliders on the settings screen, waits for the
 * saved values, then opens the viewer in calibrate mode. It reads the renderer's per-eye
 * projection matrices through project() and checks lens centre spacing, vertical position and
 * scale in pixels using the display's dpi. Finally it resets all settings, recomputes the
 * renderer's matrices and checks the default spacing and the helper panel.
 */
package com.tortetor.seer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.Matrix;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.tortetor.utils.TorteTor;
import com.tortetor.utils.Wait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LensCalibrationTest {
    /**
     * Set only once the test opens the viewer; tearDown winds it down through pause, stop and
     * destroy when it is set.
     */
    private ActivityController<StereoscopicViewerActivity> viewer;

    @After
    public void tearDown() {
        if (viewer != null) viewer.pause().stop().destroy();
    }

    /**
     * setProgress alone does not end a touch, so the listener's onStopTrackingTouch is called by
     * hand, as lifting a finger would.
     */
    static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Screen pixel (x, y from the bottom) where a view direction (tangents tx, ty) lands for one eye. */
    static float[] project(SeerRenderer2 r, int eye, float tx, float ty) {
        // The direction becomes the point (tx, ty, -1), one unit ahead along -z. The eye's
        // projection maps it to clip space, and dividing by w gives normalised coordinates from -1
        // to 1.
        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, r.projection[eye], 0, new float[]{tx, ty, -1f, 1f}, 0);
        // Normalised coordinates are mapped to pixels inside the eye's half of the screen. The
        // eyes sit side by side, so eye 1 is shifted by one eyeWidth; straight ahead with x = 0
        // lands at 1.5 eyeWidth for eye 1.
        return new float[]{eye * r.eyeWidth + (clip[0] / clip[3] + 1f) / 2f * r.eyeWidth,
                (clip[1] / clip[3] + 1f) / 2f * r.eyeHeight};
    }

    @Test
    public void slidersSaveTheCalibrationThatTheRendererProjectsWith() throws Exception {
        ARSettingsActivity settings = Robolectric.setupActivity(ARSettingsActivity.class);
        drag(settings.findViewById(R.id.idpSeekBar), 1000);
        drag(settings.findViewById(R.id.lensDistanceSeekBar), 0);
        drag(settings.findViewById(R.id.lensVerticalSeekBar), 250);
        drag(settings.findViewById(R.id.k1SeekBar), 600);
        // 70.0 mm is 70 / 25.4 = 2.75591 in, the value the idp setting must hold.
        assertEquals("2.76 in / 70.0 mm", ((EditText) settings.findViewById(R.id.idpField)).getText().toString());
        // Polls k1, the last slider dragged, until it is saved before the other three settings are
        // read directly.
        Wait.until(() -> Math.abs(TorteTor.getFloatSetting("k1", 0f) - 0.19f) < 1e-4);
        assertEquals(2.75591f, TorteTor.getFloatSetting("idp", 0f), 1e-4);
        assertEquals(0.9311f, TorteTor.getFloatSetting("lensDistanceFromScreen", 0f), 1e-4);
        assertEquals(0.75984f, TorteTor.getFloatSetting("lensVerticalAlignmentFromBottom", 0f), 1e-4);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StereoscopicViewerActivity.class);
        viewer = Robolectric.buildActivity(StereoscopicViewerActivity.class, intent).setup();
        // Uses LensFlowTest's reflective accessor for the activity's private renderer field.
        SeerRenderer2 r = LensFlowTest.renderer(viewer.get());
        assertEquals("calibrate", r.screenName);
        assertEquals(0.19f, r.k1, 1e-4);
        float xdpi = settings.getResources().getDisplayMetrics().xdpi;
        float ydpi = settings.getResources().getDisplayMetrics().ydpi;
        // The lens centres lie idp apart, lensVertical above the bottom; straight ahead lands on them.
        assertEquals(2.75591f * xdpi, r.lensCenterX[1] - r.lensCenterX[0], 0.5f);
        for (int eye = 0; eye < 2; eye++) {
            float[] ahead = project(r, eye, 0, 0);
            assertEquals(r.lensCenterX[eye], ahead[0], 0.5f);
            assertEquals(0.75984f * ydpi, ahead[1], 0.5f);
            // One unit of tangent spans lensDistance inches of screen.
            float[] aside = project(r, eye, 0.5f, 0.25f);
            // A tangent of 0.5 to the side should move the point by 0.5 * 0.9311 in of screen,
            // times the dpi on that axis.
            assertEquals(0.5f * 0.9311f * xdpi, aside[0] - ahead[0], 0.5f);
            assertEquals(0.25f * 0.9311f * ydpi, aside[1] - ahead[1], 0.5f);
        }

        // Passing null stands in for the view the reset handler receives. The reset is awaited
        // until idp is back at 2.55906 in, which is 65 mm.
        settings.resetAllSettings(null);
        Wait.until(() -> Math.abs(TorteTor.getFloatSetting("idp", 0f) - 2.55906f) < 1e-4);
        // The renderer is made to recompute its matrices from the reset settings before the
        // spacing is checked again.
        r.updateMatrices();
        assertEquals(2.55906f * xdpi, r.lensCenterX[1] - r.lensCenterX[0], 0.5f);
        assertEquals(View.GONE, settings.findViewById(R.id.helperPanel).getVisibility());
        // Calls the help handler directly with the k2 help button as its view; it should reveal
        // the helper panel hidden after the reset.
        settings.helperButton(settings.findViewById(R.id.k2HelpButton));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.helperPanel).getVisibility());
    }
}
