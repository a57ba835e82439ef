/*
 * Robolectric tests of the animated visual view: fetching a word image with a retry, freeing the
 * view after cached, bad or unknown files, playing a one-frame video to the end of its fade, and
 * weighing a gyroscope reading. startedView builds the view with a one-permit GL semaphore and a
 * Recorder as delegate, then calls the surface callbacks by hand with a 768 by 432 size.
 * Background work is observed by polling with Wait.until; the replacement backend is started and
 * its URL set as a system property before each test and both undone afterwards.
 */
package com.tortetor.seer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.MediaFormat;
import android.os.Looper;

import com.tortetor.utils.TorteTor;
import com.tortetor.utils.Wait;

import crypto.CryptoHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeerVisualViewTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ReplacementServer server;

    static class Recorder implements SeerVisualView.FrameListener {
        /**
         * Volatile because the view's callbacks write these while the test thread polls them.
         */
        volatile Bitmap image;
        volatile boolean finished;

        @Override
        public void onFrame(ByteBuffer frame, float alpha, int width, int height) {
        }

        @Override
        public void onAnimationUpdate(Bitmap image, float progress, float timeFraction, boolean finished) {
            // Only a non-null image is kept, so a later update without one does not erase it.
            if (image != null) this.image = image;
            if (finished) this.finished = true;
        }
    }

    @Before
    public void startServer() {
        server = ReplacementServer.start();
        System.setProperty("seer.api.url", server.url());
    }

    @After
    public void stopServer() {
        // Cleared before stopping so no later test reaches a stopped server.
        System.clearProperty("seer.api.url");
        server.stop();
    }

    private SeerVisualView startedView(Recorder recorder) {
        SeerVisualView view = new SeerVisualView(app);
        // One permit: any frame that takes the GL lock and never returns it leaves the view unable
        // to draw.
        view.setGlSemaphore(new Semaphore(1));
        view.setDelegate(recorder);
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 768, 432);
        view.start();
        return view;
    }

    @Test
    public void wordImageIsFetchedAfterRetryAnimatedAndSaved() throws Exception {
        TorteTor.setBooleanAll("seerImagen", true);
        Recorder recorder = new Recorder();
        SeerVisualView view = startedView(recorder);
        List<Boolean> results = new ArrayList<>();
        // The seerImagen flag set above is on for this request.
        view.requestWordVideo(7, null, new WordFileCallback(results::add, view));
        // The first answer is 409: the request is repeated 10 s later.
        Wait.until(() -> {
            // Each poll advances the main looper one second, so the 10 s retry comes due after
            // about ten polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !results.isEmpty();
        });
        assertEquals(List.of(true), results);
        // Two requests to the server: the one answered 409 and its retry.
        assertEquals(2, server.seerRequests().size());

        Wait.until(() -> recorder.image != null);
        String hash = CryptoHelper.Companion.hash("7");
        // The image is saved under the pictures folder with the hash of the word in its name.
        File[] saved = new File(TorteTor.getPicturesDir(app)).listFiles((dir, name) -> name.startsWith("seerimage_" + hash + "_") && name.endsWith(".jpg"));
        assertNotNull(saved);
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);

        view.onDrawFrame(null);
        // Drawing a frame consumes the pending image update.
        assertFalse(view.getImageNeedsUpdating());
        // Jump to the end of the 45 s timeline.
        view.setAnimBeginTime(System.currentTimeMillis() - 45_000);
        Wait.until(() -> recorder.finished);
        // At the end of the timeline the image texture is released.
        assertEquals(null, view.getImageTexture());
    }

    /**
     * A cached word, a video without a video track (also for word 0) and an unknown media type each
     * free the view.
     */
    @Test
    public void viewIsFreedAfterCachedWordBadVideoAndUnknownMedia() throws Exception {
        SeerVisualView view = startedView(new Recorder());
        // Empty .mp4 files named by the word's hash act as cached videos for words 5 and 0.
        File cached = new File(app.getCacheDir(), CryptoHelper.Companion.hash("5") + ".mp4");
        assertTrue(cached.createNewFile());
        File cachedZero = new File(app.getCacheDir(), CryptoHelper.Companion.hash("0") + ".mp4");
        assertTrue(cachedZero.createNewFile());
        List<Integer> failures = new ArrayList<>();
        TorteTor.FileCallback callback = new TorteTor.FileCallback() {
            @Override public void onStarted() {}
            @Override public void onLoaded(File file) {}
            @Override public void onFailure(int statusCode) { failures.add(statusCode); }
        };
        view.requestWordVideo(5, null, callback);
        view.requestWordVideo(5, null, callback);
        view.requestWordVideo(0, null, callback);
        // All three requests end in onFailure with status 0.
        assertEquals(List.of(0, 0, 0), failures);

        for (File file : new File[]{cachedZero, cached, new File(app.getCacheDir(), "word.tmp")}) {
            view.setBusy(true);
            view.startFileProcessing(file);
            int before = failures.size();
            // Each file is processed while the view is marked busy; the loop moves on only once a
            // repeated request reaches onFailure again.
            Wait.until(() -> {
                view.requestWordVideo(5, null, callback);
                return failures.size() > before;
            });
        }
    }

    /** A one-frame video plays back and fades out; a frame the listener fails on frees the GL lock. */
    @Test
    public void oneFrameVideoFadesOutAndAFailedFrameFreesTheGlLock() throws Exception {
        File video = new File(app.getCacheDir(), CryptoHelper.Companion.hash("3") + ".mp4");
        // Sixteen bytes are enough: the shadow extractor supplies the track and sample, not the
        // file's contents.
        Files.write(video.toPath(), new byte[16]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.toString()), MediaFormat.createVideoFormat("video/avc", 768, 432), new byte[16]);
        // The shadow decoder copies its input to its output at 64 by 64.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        List<Float> alphas = new CopyOnWriteArrayList<>();
        SeerVisualView view = startedView(new Recorder() {
            @Override
            public void onFrame(ByteBuffer frame, float alpha, int width, int height) {
                alphas.add(alpha);
                // Throwing on the first frame checks that a listener failure still returns the GL
                // permit.
                if (alphas.size() == 1) throw new IllegalStateException("first frame not shown");
            }
        });
        List<Boolean> results = new ArrayList<>();
        // The cached video selects word 3 without a request.
        view.requestWordVideo(3, null, new WordFileCallback(results::add, view));
        // false is the result recorded when no request is made.
        assertEquals(List.of(false), results);
        view.setBusy(true);
        view.startFileProcessing(video);
        Wait.until(() -> view.getOutputSurface() != null);
        SeerVisualView.OutputSurface surface = view.getOutputSurface();
        // Robolectric's decoder draws nothing into the surface: announce its frame by hand until
        // playback begins.
        Wait.until(() -> {
            try {
                surface.onFrameAvailable(null);
            } catch (RuntimeException stillPending) {
            }
            return alphas.size() > 1;
        });
        Wait.until(() -> view.getOutputSurface() == null);
        // The permit is back even though the first frame threw.
        assertEquals(1, view.getGlSemaphore().availablePermits());
        // The decoded frame, then 300 playback steps ending fully faded.
        assertEquals(301, alphas.size());
        // alphas.get(300) is the last playback step, and it is fully transparent.
        assertEquals(0f, alphas.get(300), 0f);
    }

    /** A resting gyroscope's reading, printed in exponent notation, is weighed like any other. */
    @Test
    public void tinyGyroscopeReadingIsWeighed() {
        SeerVisualView view = startedView(new Recorder());
        // A zero delay lets the reading be judged immediately.
        view.setRandomDelaySeconds(0);
        // 0.03125 squared prints as 9.765625E-4.
        SensorEvent reading = SensorEventBuilder.newBuilder().setTimestamp(1)
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
                .setValues(new float[]{0.03125f, 0, 0}).build();
        List<Boolean> results = new ArrayList<>();
        view.handleSensorEvent(reading, results::add);
        // The reading is weighed and yields false.
        assertEquals(List.of(false), results);
    }
}
