/*
 * Robolectric tests that drive PreviewRenderer through the callback order of a GL surface and
 * TextureMovieEncoder through a recording. Because GL draws nothing here, they check state fields,
 * written files and what reaches the encoder. The renderer() helper returns a renderer that is
 * already created, sized and resumed. queueVideoInput feeds the shadow MediaCodec by reflection on
 * the encoder thread, and drawLater draws one frame and waits for the recorder to finish it. Each
 * test that starts encoding also stops it and waits until isRunning() is false, so no encoder
 * thread outlives its test.
 */
package com.tortetor.seer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.media.MediaCodec;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.tortetor.utils.TorteTor;
import com.tortetor.utils.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import encoder.MediaEncoderCore;
import render.ShapeDrawer;

/**
 * The preview renderer and the recorder, driven the way GLSurfaceView and MainActivity drive them
 * (Robolectric's GL draws nothing, so state, files and calls are checked).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewRendererTest {
    /**
     * The Robolectric application context, used for preferences and the movies directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Makes the calls in the order the view and activity make them: configure, create the surface,
     * size it to 1280x720, then resume. Tests can draw frames straight away.
     */
    private PreviewRenderer renderer(TextureMovieEncoder recorder, String path) {
        MainActivity.SurfaceHandler handler = new MainActivity.SurfaceHandler(null, Looper.getMainLooper());
        PreviewRenderer renderer = new PreviewRenderer(handler, recorder, path, 1280, 4_000_000, 0, 0, app, 0, new Semaphore(1));
        renderer.setConfig(1280, 720, 4_000_000, 0, 0, 0, 0, false);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        renderer.setSurfaceSize(1280, 720);
        renderer.resume();
        return renderer;
    }

    @Test
    public void everyEffectModeSetsUpAndDrawsAndReachesTheEncoder() {
        TextureMovieEncoder recorder = new TextureMovieEncoder(null);
        PreviewRenderer renderer = renderer(recorder, null);
        // Because mode is i % 6, the modes run 1 to 5 and then 0, so the last step switches back
        // to 0 from a non-zero mode.
        for (int i = 1; i <= 6; i++) {
            int mode = i % 6;
            renderer.setFilterMode(mode);
            renderer.onDrawFrame(null);
            // Each draw must record the mode it applied and also pass it on to the recorder as its
            // pending effect.
            assertEquals(mode, renderer.lastFilterMode);
            assertEquals(mode, recorder.pendingEffectType);
        }
    }

    /** A mode chosen while the preview surface is being recreated is the one drawn after it. */
    @Test
    public void modeChosenBeforeTheSurfaceIsCreatedIsApplied() {
        PreviewRenderer renderer = renderer(new TextureMovieEncoder(null), null);
        // The mode is set first and the surface is recreated afterwards, so the choice must
        // survive onSurfaceCreated.
        renderer.setFilterMode(4);
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);
        assertEquals(4, renderer.lastFilterMode);
    }

    /**
     * Robolectric's encoder has no input surface, so the test queues the encoder's input itself
     * (one frame, then end of stream) on the encoder thread, where the camera frames would land.
     */
    private static void queueVideoInput(TextureMovieEncoder recorder, int size, int flags) throws Exception {
        // Two levels of reflection: the recorder's videoWriter, then that writer's MediaCodec.
        MediaCodec encoder = (MediaCodec) field(field(recorder, "videoWriter"), "videoEncoder");
        CountDownLatch queued = new CountDownLatch(1);
        ((Handler) field(recorder, "handler")).post(() -> {
            // This runs on the recorder's handler thread and waits up to 10 ms (10,000
            // microseconds) for a free input buffer.
            int index = encoder.dequeueInputBuffer(10_000);
            encoder.getInputBuffer(index).put(new byte[size]);
            // A size of 0 combined with BUFFER_FLAG_END_OF_STREAM gives an empty end-of-stream
            // buffer.
            encoder.queueInputBuffer(index, 0, size, 0, flags);
            queued.countDown();
        });
        // If the handler thread never runs the task, the test fails after 10 seconds instead of
        // hanging.
        assertTrue(queued.await(10, TimeUnit.SECONDS));
    }

    private static void drawLater(PreviewRenderer renderer, TextureMovieEncoder recorder) throws Exception {
        Thread.sleep(40);
        renderer.onDrawFrame(null);
        // frameBusy turns false once the recorder has handled the frame handed over by
        // onDrawFrame.
        Wait.until(() -> !recorder.frameBusy.get());
    }

    @Test
    public void recordingMuxesVideoAndAudioIntoMoviesAndStops() throws Exception {
        // The shadow AAC encoder copies its input to its output unchanged, so each muxed audio
        // block is exactly as long as its input.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        TextureMovieEncoder recorder = new TextureMovieEncoder(null);
        recorder.setContext(app);
        String path = TorteTor.getInvestigationFile(app);
        PreviewRenderer renderer = renderer(recorder, path);
        renderer.setDisplayOn(false);
        recorder.resetState();
        renderer.setRecording(true);
        renderer.onDrawFrame(null);
        // bannerWidth is set once the encoder has started and laid out its overlay, so a value
        // above zero or an error means setup is over.
        Wait.until(() -> recorder.bannerWidth > 0 || recorder.hasError);
        assertFalse(recorder.errorMessage, recorder.hasError);
        File movie = new File(path);
        // The first investigation file is Investigation0.mp4 in the movies directory.
        assertEquals(new File(TorteTor.getMoviesDir(app), "Investigation0.mp4"), movie);
        assertTrue(movie.exists());

        // A frame reaches the encoder with a filter change on the way.
        renderer.setFilterMode(3);
        drawLater(renderer, recorder);
        assertEquals(3, recorder.effectType);

        // The timestamps are 23 ms apart in nanoseconds, measured against the first block.
        recorder.writeAudioFrame(new byte[2048], 1_000_000_000L);
        recorder.writeAudioFrame(new byte[2048], 1_023_000_000L);
        queueVideoInput(recorder, 16, 0);
        drawLater(renderer, recorder);
        MediaEncoderCore core = (MediaEncoderCore) field(recorder, "videoWriter");
        // Waits until the video side has written a sample before more audio is sent.
        Wait.until(core.sampleWritten::get);
        recorder.writeAudioFrame(new byte[2048], 1_046_000_000L);
        // The recorded time is relative to the first block: 1,046,000,000 − 1,000,000,000 =
        // 46,000,000.
        assertEquals(46_000_000L, recorder.lastEncodedTime);
        // A block stamped before the last one is not encoded.
        recorder.writeAudioFrame(new byte[2048], 1_030_000_000L);
        assertEquals(46_000_000L, recorder.lastEncodedTime);

        queueVideoInput(recorder, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        renderer.setRecording(false);
        // After recording is switched off, one more draw is needed for the renderer to act on it.
        renderer.onDrawFrame(null);
        Wait.until(() -> !recorder.isRunning());
        assertFalse(recorder.hasError);
        // The video sample and the second audio block (the first, at pts 0, is dropped).
        assertEquals(16 + 2048, movie.length());
    }

    @Test
    public void directoryAsOutputIsReportedAsError() throws Exception {
        TextureMovieEncoder recorder = new TextureMovieEncoder(null);
        recorder.setContext(app);
        // A seer frame is already on screen when recording starts.
        recorder.onAnimationUpdate(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0, 0, false);
        // The output path is the movies directory itself, so creating the file fails.
        recorder.startEncoding(new TextureMovieEncoder.RecordConfig(TorteTor.getMoviesDir(app), 1280, 720, 4_000_000, 0, 0, 0, 0, false, 0, EGL14.eglGetCurrentContext(), 0));
        Wait.until(() -> recorder.hasError);
        assertEquals("There was an issue while trying to create a new video file.", recorder.errorMessage);
        // The recorder must still be stopped after the error so that its thread ends.
        recorder.stop();
        Wait.until(() -> !recorder.isRunning());
    }

    /**
     * With the camera off, frames carry only their time and are all drawn through the texture
     * matrix the camera left; each frame's turn to the output rotation is its own.
     */
    @Test
    public void timeOnlyFramesLeaveTheTextureMatrixUnturned() throws Exception {
        TextureMovieEncoder recorder = new TextureMovieEncoder(null);
        recorder.setContext(app);
        File out = new File(TorteTor.getMoviesDir(app), "Investigation1.mp4");
        recorder.startEncoding(new TextureMovieEncoder.RecordConfig(out.getPath(), 1280, 720, 4_000_000, 90, 0, 0, 0, false, 0, EGL14.eglGetCurrentContext(), 0));
        Wait.until(() -> recorder.bannerWidth > 0 || recorder.hasError);
        assertFalse(recorder.errorMessage, recorder.hasError);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        // The matrix is set to identity right before the frame, so any change afterwards can only
        // come from that frame.
        Matrix.setIdentityM(recorder.texMatrix, 0);
        // 40,000,000 ns is 40 ms, and the frame carries only this time.
        recorder.sendFrameTime(40_000_000L);
        Wait.until(() -> !recorder.frameBusy.get());
        // The matrix must still equal identity, so the frame's turn was applied somewhere other
        // than texMatrix.
        assertArrayEquals(identity, recorder.texMatrix, 0f);
        queueVideoInput(recorder, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        recorder.stop();
        Wait.until(() -> !recorder.isRunning());
    }

    /** Banner (the seer image) and logo placement for each layout of a portrait 720x1280 video. */
    @Test
    public void layoutPlacesBannerAndLogo() throws Exception {
        // Every banner height is its width times 9/16. For DEFAULT, 660 × 9/16 = 371.25, and the
        // top is 1280 − 30 − 371.25 = 878.75. The INSTA_REELS banner is centred: (720 − 550) / 2 =
        // 85.
        Object[][] cases = {
                // layout, banner x, banner top, banner width, banner height, logo centre x, y, logo width, height
                {"DEFAULT", 30f, 878.75f, 660f, 371.25f, 66f, 174f, 288f, 72f},
                {"TIKTOK", 110f, 617.75f, 420f, 236.25f, 165.6f, 360f, 172.8f, 43.2f},
                {"INSTA_REELS", 85f, 690.625f, 550f, 309.375f, 190.6f, 360f, 172.8f, 43.2f},
        };
        for (Object[] c : cases) {
            TorteTor.setStringPref("videoLayout", (String) c[0]);
            // The test waits until the preference reads back before starting, since the recorder
            // reads the layout when encoding starts.
            Wait.until(() -> c[0].equals(TorteTor.getStringPref("videoLayout", "")));
            // Each layout uses its own recorder, which lays out the overlay from the preference
            // when it starts.
            TextureMovieEncoder recorder = new TextureMovieEncoder(null);
            recorder.setContext(app);
            File out = new File(TorteTor.getMoviesDir(app), c[0] + ".mp4");
            recorder.startEncoding(new TextureMovieEncoder.RecordConfig(out.getPath(), 1280, 720, 4_000_000, 90, 0, 0, 0, false, 0, EGL14.eglGetCurrentContext(), 0));
            Wait.until(() -> recorder.bannerWidth > 0 || recorder.hasError);
            String layout = (String) c[0];
            assertEquals(layout, c[0], recorder.layout.name());
            assertEquals(layout, (float) c[1], recorder.overlayX, 0.01f);
            assertEquals(layout, (float) c[2], recorder.overlayY, 0.01f);
            assertEquals(layout, (float) c[3], recorder.bannerWidth, 0.01f);
            assertEquals(layout, (float) c[4], recorder.bannerHeight, 0.01f);
            assertEquals(layout, (float) c[7], recorder.overlayWidth, 0.01f);
            assertEquals(layout, (float) c[8], recorder.overlayHeight, 0.01f);
            // The logo's centre is read from the ShapeDrawer's private posX and posY fields.
            ShapeDrawer logo = (ShapeDrawer) field(recorder, "drawer");
            assertEquals(layout, (float) c[5], (float) field(logo, "posX"), 0.01f);
            assertEquals(layout, (float) c[6], (float) field(logo, "posY"), 0.01f);
            // End of stream is queued first so the encoder can drain before stop() lets the thread
            // end.
            queueVideoInput(recorder, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            recorder.stop();
            Wait.until(() -> !recorder.isRunning());
        }
    }

    /**
     * getDeclaredField looks only at fields declared on the runtime class itself, not inherited
     * ones. Primitive values come back boxed, so callers cast them.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
