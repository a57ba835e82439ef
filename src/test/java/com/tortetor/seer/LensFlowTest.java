/*
 * Tests the lens screens and the stereoscopic viewer under Robolectric. One test walks the flow
 * from splash to warning to mode choice to instructions to viewer by replaying each recorded start
 * intent into the next activity. The other tests open the viewer directly and drive its buttons,
 * sensor events and recording, reading private state such as the renderer, the encoder and its
 * handler through reflection. setUp turns off the gyroscope flag and asks Robolectric for
 * per-activity contexts; tearDown destroys any viewer, stops any server and clears that property.
 * Recording is checked by synchronising with the encoder's own thread through its Handler.
 */
package com.tortetor.seer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.tortetor.billing.BillingManager;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.Wait;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class LensFlowTest {
    /**
     * Set by openViewer or by a test that builds the viewer itself, so tearDown can pause, stop
     * and destroy it.
     */
    private ActivityController<StereoscopicViewerActivity> viewer;
    /**
     * Only the notify-me test starts a server; tearDown stops it when one exists.
     */
    private ReplacementServer server;

    @Before
    public void setUp() {
        // Every test but the gyroscope one runs the viewer as on a phone without a gyroscope.
        TorteTor.hasGyroscope = false;
        // Activities get a display of their own (LensSplashActivity reads its rotation).
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    @After
    public void tearDown() {
        if (viewer != null) viewer.pause().stop().destroy();
        if (server != null) server.stop();
        // Cleared so later test classes do not inherit per-activity contexts.
        System.clearProperty("robolectric.createActivityContexts");
    }

    /**
     * If nothing was started, the intent is null and the call fails with a NullPointerException
     * instead of an assertion message.
     */
    static Intent started(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The encoder's file writer, read on the encoder's thread once its queued messages have run. */
    static Object videoWriter(TextureMovieEncoder recorder) {
        try {
            Handler handler = (Handler) field(recorder, "handler");
            // Before the encoder has created its handler there is nothing to wait on. Returning
            // null lets Wait.until keep polling.
            if (handler == null) return null;
            CountDownLatch idle = new CountDownLatch(1);
            // A Handler runs its messages in order, so once this runnable runs, all messages
            // queued earlier have run too. The field read after it reflects their work.
            handler.post(idle::countDown);
            // After ten seconds without the encoder thread answering, null is returned and the
            // caller's poll decides.
            return idle.await(10, TimeUnit.SECONDS) ? field(recorder, "videoWriter") : null;
        } catch (Exception e) {
            // Reflection failures become an AssertionError so the method can be called from
            // lambdas without a checked exception.
            throw new AssertionError(e);
        }
    }

    static SeerRenderer2 renderer(StereoscopicViewerActivity activity) throws Exception {
        return (SeerRenderer2) field(activity, "renderer");
    }

    StereoscopicViewerActivity openViewer(String mode) {
        // A null mode puts no value in beginningMode; the gyroscope test uses this to start in
        // calibrate.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StereoscopicViewerActivity.class).putExtra("beginningMode", mode);
        viewer = Robolectric.buildActivity(StereoscopicViewerActivity.class, intent).setup();
        return viewer.get();
    }

    @Test
    public void lensFlowReachesTheViewerInTheChosenMode() throws Exception {
        // The notify-me test leaves hasLens unset and finds the splash's continue button gone;
        // here continue is visible.
        TorteTor.setBooleanAll("hasLens", true);
        LensSplashActivity splash = Robolectric.setupActivity(LensSplashActivity.class);
        splash.findViewById(R.id.continueButton).performClick();
        Intent intent = started(splash, LensWarningActivity.class);
        LensWarningActivity warning = Robolectric.buildActivity(LensWarningActivity.class, intent).setup().get();
        warning.findViewById(R.id.continueButton).performClick();
        intent = started(warning, LensModeActivity.class);
        LensModeActivity chooser = Robolectric.buildActivity(LensModeActivity.class, intent).setup().get();
        chooser.findViewById(R.id.ganzfeldModeButton).performClick();
        intent = started(chooser, LensInstructionsActivity.class);
        assertEquals("ganzfeld", intent.getStringExtra("beginningMode"));
        LensInstructionsActivity instructions = Robolectric.buildActivity(LensInstructionsActivity.class, intent).setup().get();
        // The instructions screen starts the viewer and finishes by itself after a delay, so the
        // test polls until it finishes.
        Wait.until(() -> instructions.isFinishing());
        intent = started(instructions, StereoscopicViewerActivity.class);

        viewer = Robolectric.buildActivity(StereoscopicViewerActivity.class, intent).setup();
        SeerRenderer2 renderer = renderer(viewer.get());
        assertEquals("ganzfeld", renderer.screenName);
        // From the first colour, one right tap gives mode 1 and starts the hypno animation.
        viewer.get().findViewById(R.id.rightButton).performClick();
        assertEquals(1, renderer.ganzfeldMode);
        assertTrue(renderer.hypnoRunning);
        viewer.get().findViewById(R.id.leftButton).performClick();
        viewer.get().findViewById(R.id.leftButton).performClick();
        // Two left taps go from 1 to 0 and then wrap to the last index: with N colours, 1 → 0 →
        // N−1.
        assertEquals(SeerRenderer2.GANZFELD_COLORS.length - 1, renderer.ganzfeldMode);
        // Ganzfeld taps leave the noise mode at 0.
        assertEquals(0, renderer.noiseMode);
    }

    @Test
    public void instructionsClosedBeforeTheirDelayOpenNoViewer() {
        // Live threads are snapshotted so the timer the instructions start can be told apart by
        // its "Timer-" name, the default java.util.Timer thread name.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<LensInstructionsActivity> instructions = Robolectric.buildActivity(LensInstructionsActivity.class).setup();
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        // Destroying the instructions before their delay ends must let the timer thread die
        // without starting the viewer.
        instructions.pause().stop().destroy();
        Wait.until(() -> !timer.isAlive());
        assertNull(shadowOf(instructions.get()).getNextStartedActivity());
    }

    /** A pause during a recording stops the sensors, the render loop and the frame loop; resuming starts the sensors again. */
    @Test
    public void pausingWhileRecordingStopsSensorsAndLoops() {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Robolectric reports no sensors unless they are added, so the viewer is given a
        // magnetometer and an accelerometer to listen to.
        sensors.addSensor(magnetometer);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        StereoscopicViewerActivity activity = openViewer("seer");
        assertTrue(sensors.hasListener(activity, magnetometer));
        assertTrue(activity.rendering);
        // The frame loop starts asynchronously; its thread is kept so the test can wait for it to
        // end after the pause.
        Wait.until(() -> activity.frameLoopActive);
        Thread frameLoop = activity.frameThread;
        // What the record button sets for a subscriber.
        activity.recording = true;
        viewer.pause();
        assertFalse(sensors.hasListener(activity, magnetometer));
        assertFalse(activity.rendering);
        Wait.until(() -> !frameLoop.isAlive());
        viewer.resume();
        assertTrue(sensors.hasListener(activity, magnetometer));
        assertTrue(activity.rendering);
    }

    @Test
    public void seerViewerCyclesNoiseModesAndRefusesRecordingToFreeUsers() throws Exception {
        StereoscopicViewerActivity activity = openViewer("seer");
        SeerRenderer2 renderer = renderer(activity);
        activity.findViewById(R.id.rightButton).performClick();
        // Two right taps from noise mode 0 reach mode 2.
        activity.findViewById(R.id.rightButton).performClick();
        assertEquals(2, renderer.noiseMode);
        assertFalse(renderer.premiumEnabled);
        // An uncalibrated magnetometer reading picks a word in the seer view, but not in a
        // subscribers' noise mode.
        SeerVisualView seerView = activity.visualView;
        // A zero delay lets the reading's effect be checked right after onSensorChanged returns.
        seerView.setRandomDelaySeconds(0);
        SensorEvent reading = SensorEventBuilder.newBuilder().setTimestamp(1)
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED))
                .setValues(new float[]{40.00001f, 0, 0, 0, 0, 0}).build();
        activity.onSensorChanged(reading);
        // In noise mode 2 the reading picks no word, which is what index -1 shows.
        assertEquals(-1, SeerVisualView.getWordIndex(seerView));
        // One left tap takes the noise mode from 2 back to 1, where the same reading does pick a
        // word.
        activity.findViewById(R.id.leftButton).performClick();
        activity.onSensorChanged(reading);
        assertTrue(SeerVisualView.getWordIndex(seerView) >= 0);

        View record = activity.findViewById(R.id.recordButton);
        assertEquals(View.GONE, record.getVisibility());
        // The hidden button's handler still runs on performClick but leaves a free user not
        // recording.
        record.performClick();
        assertFalse(activity.recording);
        // Even a direct request to the renderer is refused; a dialog is left showing.
        renderer.setRecording(true);
        assertFalse(renderer.recording);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void subscriberRecordingStartsAndStopsTheEncoder() throws Exception {
        // Gives the user a subscription that expires one day (86,400,000 ms) from now.
        BillingManager.getInstance().updateSubscription("seer_monthly", "t1", System.currentTimeMillis() + 86_400_000L, "", null, true, "seer", null);
        // Recording is tested with audio, camera and storage permissions already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StereoscopicViewerActivity activity = openViewer("seer");
        SeerRenderer2 renderer = renderer(activity);
        TextureMovieEncoder recorder = (TextureMovieEncoder) field(activity, "recorder");
        View record = activity.findViewById(R.id.recordButton);
        assertEquals(View.VISIBLE, record.getVisibility());

        record.performClick();
        assertTrue(activity.recording);
        // Waits until the renderer is recording and the encoder's thread has created its file
        // writer.
        Wait.until(() -> renderer.recording && videoWriter(recorder) != null);
        // Once the encoder's thread has started the file, end its stream the way a last frame
        // would (Robolectric's encoder has no input surface).
        Handler encoderThread = (Handler) field(recorder, "handler");
        MediaCodec codec = (MediaCodec) field(videoWriter(recorder), "videoEncoder");
        // Runs on the encoder's thread. It queues an empty input buffer flagged end of stream,
        // waiting up to 10,000 µs for a free buffer, so the codec can finish.
        encoderThread.post(() -> codec.queueInputBuffer(codec.dequeueInputBuffer(10_000), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
        record.performClick();
        assertFalse(activity.recording);
        // Stopping is asynchronous: first the renderer flag clears, then the encoder stops
        // running.
        Wait.until(() -> !renderer.recording);
        Wait.until(() -> !recorder.isRunning());
    }

    @Test
    public void gyroscopeUsersLeaveCalibrationForEachLensModeByLookingAtIt() throws Exception {
        TorteTor.hasGyroscope = true;
        // A game rotation vector sensor is what the gyroscope test sends its head poses through.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(rotation);
        StereoscopicViewerActivity activity = openViewer(null);
        SeerRenderer2 renderer = renderer(activity);
        assertEquals("calibrate", renderer.screenName);
        // GL never calls the renderer here, so the test calls onSurfaceCreated as the GL thread
        // would.
        renderer.onSurfaceCreated(null, null);
        String[] modes = {"seer", "ganzfeld", "estes"};
        for (int turn = 0; turn <= 3; turn++) {
            // The phone lies sideways in the lens facing ahead, then the head turns left a quarter
            // turn at a time about the vertical axis (the rotation vector is half-angle x, y, z, w).
            float c = (float) Math.cos(Math.PI / 4 * turn), s = (float) Math.sin(Math.PI / 4 * turn);
            SensorEvent pose = SensorEventBuilder.newBuilder().setTimestamp(1).setSensor(rotation)
                    .setValues(new float[]{(c + s) / 2, (s - c) / 2, (c + s) / 2, (c - s) / 2}).build();
            // The straight-ahead pose keeps calibrate; turns 1, 2 and 3 select seer, ganzfeld and
            // estes in order.
            String expected = turn == 0 ? "calibrate" : modes[turn - 1];
            Wait.until(() -> {
                // The pose is sent again on every poll, so the test does not depend on how many
                // readings the switch takes.
                sensors.sendSensorEventToListeners(pose, rotation);
                return expected.equals(renderer.screenName);
            });
        }
        // After the last switch an ActivityViewerListener is left waiting in pendingCallback.
        assertTrue(activity.pendingCallback instanceof ActivityViewerListener);
    }

    @Test
    public void notifyMeReachesTheServerAndThanks() throws Exception {
        server = ReplacementServer.start();
        // Points the app's API requests at the local replacement server.
        System.setProperty("seer.api.url", server.url());
        LensSplashActivity splash = Robolectric.setupActivity(LensSplashActivity.class);
        // Without hasLens the splash offers notify-me instead of continue.
        assertEquals(View.GONE, splash.findViewById(R.id.continueButton).getVisibility());
        View notify = splash.findViewById(R.id.notifyButton);
        notify.performClick();
        // INVISIBLE rather than GONE: the tapped button is hidden but keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, notify.getVisibility());
        // Polls until the server has the one request and a dialog exists, then reads both.
        Wait.until(() -> server.notifyRequests().size() == 1 && ShadowDialog.getLatestDialog() != null);
        JSONObject request = server.notifyRequests().get(0);
        // The same lens SKU that the Ganzfeld promo's buy button passes to the shop.
        assertEquals("GTLENS1", request.getString("SKU"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(TorteTor.getLocalizedString(splash, "ThanksProductNotification"), message.getText().toString());
    }
}
