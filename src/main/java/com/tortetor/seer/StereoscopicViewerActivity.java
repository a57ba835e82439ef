/*
 * Shows a stereoscopic GL view drawn by a SeerRenderer2 and feeds it from sensors, a
 * SeerVisualView frame source and, while recording, the microphone. onCreate reads display
 * metrics, looks up sensors and builds the renderer. onResume registers sensors and starts the
 * views; onPause stops them and ends any recording through switchScreen. Most renderer updates are
 * posted with glView.queueEvent so they run on the GL thread. frameSemaphore is shared by the
 * visual view, the encoder, the renderer and the rotation handler, and recording starts an audio
 * reader thread and a 30 fps frame-request thread that both feed the TextureMovieEncoder.
 */
package com.tortetor.seer;

import app.render.VignetteRenderer;
import app.render.WarpedBitmap;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.appcompat.content.res.AppCompatResources;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortetor.utils.TorteTor;
import com.tortetor.utils.PermissionUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class StereoscopicViewerActivity extends Activity implements SensorEventListener, SeerVisualView.FrameListener {

    public static Boolean debugEnabled = false;

    /**
     * Steps back through noise modes, or through ganzfeld modes when the screen is "ganzfeld",
     * then clears hypnoRunning before startHypnoThread and rebuilds the matrices; these renderer
     * calls run on the UI thread, not through queueEvent.
     */
    private void onLeftButtonClick(View view) {
        renderer.playAmbient();
        Log.v("Ganzfeld", "Left button detected... current screen is: " + renderer.screenName);
        if (!renderer.screenName.equals("ganzfeld")) {
            renderer.previousNoiseMode();
        } else {
            renderer.previousGanzfeldMode();
        }
        renderer.hypnoRunning = false;
        renderer.startHypnoThread();
        renderer.updateMatrices();
    }
    /**
     * Mirror of onLeftButtonClick that steps forward through the same mode lists.
     */
    private void onRightButtonClick(View view) {
        renderer.playAmbient();
        Log.v("Ganzfeld", "Left button detected... current screen is: " + renderer.screenName);
        if (!renderer.screenName.equals("ganzfeld")) {
            renderer.nextNoiseMode();
        } else {
            renderer.nextGanzfeldMode();
        }
        renderer.hypnoRunning = false;
        renderer.startHypnoThread();
        renderer.updateMatrices();
    }

    /**
     * Accuracy changes are ignored; only onSensorChanged reacts to sensors.
     */
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    AudioRecord audioRecord;
    int bufferSize;
    Thread audioThread;
    Thread frameThread;
    SensorManager sensorManager;
    Sensor primarySensor;
    Sensor rotationVectorSensor;
    Sensor fallbackRotationSensor;
    public int screenHeight;
    public int screenWidth;
    SeerVisualView visualView;

    private GLSurfaceView glView;
    private SeerRenderer2 renderer;

    public boolean recording;
    /**
     * Single permit shared with the encoder, the visual view and the renderer; onSensorChanged
     * drops a rotation sample when it cannot take it.
     */
    final Semaphore frameSemaphore = new Semaphore(1);
    private final TextureMovieEncoder recorder = new TextureMovieEncoder(frameSemaphore);
    public boolean audioReady = false;
    public boolean paused = false;
    float xDpi = 0;
    float yDpi = 0;
    SettingsActivity.Resolution resolution = SettingsActivity.Resolution.HD_720P;
    /**
     * Samples per microphone read, set by openAudioRecord; readAudioLoop reads NUM_SAMPLES * 2
     * bytes because each 16-bit sample takes two bytes.
     */
    int NUM_SAMPLES = 0;
    /**
     * Polled by the render-loop thread; stopRendering clears it and that thread exits on its next
     * check.
     */
    volatile boolean rendering = false;
    long lastRenderTime = 0;
    boolean hasPrimarySensor = false;
    boolean sensorsUnavailable = false;
    boolean hasRotationVectorSensor = false;
    public View overlayView;
    public TextView topLabel;
    public TextView middleLabel;
    public TextView bottomLabel;
    long sessionStart = 0;
    long lastFrameTime = 0;
    long frameCount = 0;
    /**
     * Volatile so that the write in onPause is seen by the frame thread's loop condition.
     */
    volatile boolean frameLoopActive = false;
    final double offsetMax = 64;
    final double offsetMin = -32;
    /**
     * Refilled by getTimestamp after each audio read; startRecording swaps in a fresh instance for
     * every session.
     */
    AudioTimestamp audioTimestamp = new AudioTimestamp();

    /**
     * Queued onto the GL thread by onPause.
     */
    private void pauseRenderer() {
        renderer.stopRendering();
    }

    /**
     * Runs on the GL thread, queued from onResume; the size is stored before startRendering so
     * rendering resumes at the new size.
     */
    private void applyViewSize(Size size) {
        renderer.screenWidth = size.getWidth();
        renderer.screenHeight = size.getHeight();
        renderer.startRendering();
    }

    /**
     * Target of the task that releaseRenderer queues.
     */
    private void releaseRendererOnGlThread() {
        renderer.stopRendering();
    }

    // Update screen size based on current window metrics
    private void updateScreenSize() {
        // On API 30 and up, system-bar insets are subtracted even while the bars are hidden, e.g.
        // 1080x2400 bounds with an 80 px top bar and a 48 px bottom bar give 1080x2272; older
        // versions take the pixel size from getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();

            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars());

            screenHeight = windowMetrics.getBounds().height() - insets.top - insets.bottom;
            screenWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
        }
    }

    // Thread that constantly reads from the microphone and feeds data to the recorder
    private void readAudioLoop() {
        // Returns at once unless recording is already true, which is why startRecording sets the
        // flag before starting this thread.
        if (!recording) {
            return;
        }
        // 2048 bytes fits the usual 1024 samples; the buffer is reallocated below whenever
        // NUM_SAMPLES * 2 differs.
        byte[] mSampleBuffer = new byte[2048];
        while (true) {
            // The field is read again on every pass because stopAudioRecord sets it to null, which
            // is what ends this loop.
            AudioRecord audioRecord = this.audioRecord;

            if (audioRecord == null) {
                return;
            }

            // Polls without sleeping until initRenderer has set audioReady.
            if (!audioReady) {
                continue;
            }

            try {
                // Any state other than STATE_INITIALIZED, or an exception from the
                // query, skips this pass and polls again.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    continue;
                }
            } catch (Exception e) {
                continue;
            }

            int numSamples = NUM_SAMPLES;
            if (mSampleBuffer.length != numSamples * 2) {
                mSampleBuffer = new byte[numSamples * 2];
            }

            // Once recording is false the loop keeps polling; it only leaves when the AudioRecord
            // field becomes null.
            if (!recording) {
                continue;
            }

            audioRecord = this.audioRecord;

            if (audioRecord != null) {
                // Blocks until the requested bytes arrive or an error code is returned.
                int read = audioRecord.read(mSampleBuffer, 0, numSamples * 2);

                // Read again after the blocking call because stopAudioRecord may have cleared the
                // field meanwhile; null here breaks out.
                AudioRecord mic = this.audioRecord;

                if (mic != null) {
                    // The monotonic timestamp taken right after the read becomes the presentation
                    // time passed with this buffer.
                    mic.getTimestamp(audioTimestamp, AudioTimestamp.TIMEBASE_MONOTONIC);

                    // Negative error codes from read skip the write, so a failed read sends
                    // nothing to the encoder.
                    if (read != AudioRecord.ERROR_INVALID_OPERATION && read != AudioRecord.ERROR_BAD_VALUE && read != AudioRecord.ERROR) {
                        TextureMovieEncoder encoder = this.recorder;
                        AudioTimestamp timestamp = this.audioTimestamp;

                        // Samples reach the encoder only while it reports itself running.
                        if (encoder != null && timestamp != null && encoder.isRunning()) {
                            this.recorder.writeAudioFrame(mSampleBuffer, this.audioTimestamp.nanoTime);
                        }
                    }

                } else {
                    break;
                }

            } else {
                return;
            }
        }
    }


    /**
     * Resets the counters, then polls and calls requestFrame whenever at least 33 ms (1000 / 30 in
     * integer division) have passed, about 30 requests a second; it stops when onPause clears
     * frameLoopActive or the activity is destroyed.
     */
    private void runFrameLoop() {
        frameCount = 0;
        lastFrameTime = 0;
        sessionStart = 0;
        frameLoopActive = true;
        while (frameLoopActive && !isDestroyed()) {
            if ((System.currentTimeMillis() - lastFrameTime) >= (1000 / 30)) {
                lastFrameTime = System.currentTimeMillis();
                requestFrame();
            }
        }
    }

    /**
     * Runs on the GL thread for onAnimationUpdate; offsets are always applied, the bitmap is
     * uploaded only when present, and nothing happens while overlayRenderer is null.
     */
    private void updateImageParams(float animOffset, float timeOffset, Bitmap animFrame) {
        WarpedBitmap r = this.renderer.overlayRenderer;
        if (r != null) {
            r.setAnimOffset(animOffset);
            this.renderer.overlayRenderer.setTimeOffset(timeOffset);
            if (animFrame != null) {
                this.renderer.overlayRenderer.uploadBitmap(animFrame);
            }
        }
    }

    /**
     * Runs on the GL thread for onFrame and hands the frame to renderer.rightVideoRenderer when it
     * exists.
     */
    private void forwardFrame(ByteBuffer frameData, float frameIndex, int width, int height) {
        VignetteRenderer r = this.renderer.rightVideoRenderer;
        if (r != null) {
            r.uploadFrame(frameData, frameIndex, width, height);
        }
    }

    /**
     * Runs on every insets dispatch, so the system bars are hidden again each time a swipe reveals
     * them, and the view then applies its default handling.
     */
    private static WindowInsets applyWindowInsets(WindowInsetsControllerCompat controller, View view, WindowInsets insets) {
        controller.hide(WindowInsetsCompat.Type.systemBars());
        return view.onApplyWindowInsets(insets);
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * While recording the record button shows the stop icon and the navigation and settings
     * buttons are hidden.
     */
    private void resetOverlay() {
        ((ImageView) findViewById(R.id.recordButton)).setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.iconStop));
        findViewById(R.id.leftButton).setVisibility(View.GONE);
        findViewById(R.id.rightButton).setVisibility(View.GONE);
        findViewById(R.id.backButton).setVisibility(View.GONE);
        findViewById(R.id.settingsButton).setVisibility(View.GONE);
    }

    /**
     * Three cases: an unsubscribed user only gets a message, an idle press starts recording and
     * hides the controls, and a press while recording restores the controls and ends the session
     * through switchScreen.
     */
    private void onRecordClick(View view) {
        if (!TorteTor.isSubscribed()) {
            TorteTor.showMessage(this, "VRRecordingWarning");
        } else if (!recording) {
            startRecording();
            runOnUiThread(() -> {
                resetOverlay();
            });
        } else {
            ((ImageView) findViewById(R.id.recordButton)).setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.iconRecord));
            findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
            findViewById(R.id.rightButton).setVisibility(View.VISIBLE);
            findViewById(R.id.backButton).setVisibility(View.VISIBLE);
            findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
            switchScreen(false, new NoOpViewerListener());
        }
    }

    /**
     * Only marks renderer.recordPending on the GL thread; exceptions from queueEvent are swallowed
     * so the frame loop keeps running.
     */
    public void requestFrame() {
        if (glView != null) {
            try {
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.recordPending = true;
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Nulling the field after stop is what makes readAudioLoop return or break.
     */
    public void stopAudioRecord() {
        AudioRecord mic = audioRecord;
        if (mic != null) {
            mic.stop();
            audioRecord = null;
        }
    }

    /**
     * Undoes registerSensors: the magnetic listener is removed and, when the accelerometer was
     * driving the render loop in place of a rotation vector, that loop is stopped.
     */
    public void stopSensors() {
        if (hasPrimarySensor && primarySensor != null &&
                sensorManager != null)
            try {
                sensorManager.unregisterListener(this, primarySensor);
            } catch (Exception e) {

            }
        if (!hasRotationVectorSensor) {
            if (fallbackRotationSensor != null) {
                stopRendering();
            }
        }
    }

    /**
     * Order: sensor listeners first, then the renderer release is queued before glView.onPause,
     * and the microphone is stopped last.
     */
    public void pauseCapture()
    {
        paused = false;
        stopSensors();
        unregisterRotationVectorSensor();
        releaseRenderer();
        if (glView != null)
        {
            glView.onPause();
        }
        stopAudioRecord();
    }

    public void unregisterRotationVectorSensor() {
        if (hasRotationVectorSensor) {
            if (rotationVectorSensor != null) {
                if (sensorManager != null) {
                    try {
                        sensorManager.unregisterListener(this, rotationVectorSensor);
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    public void stopRendering() {
        rendering = false;
    }

    /**
     * Without a GL view the renderer is stopped directly; otherwise the stop is queued so it runs
     * on the GL thread.
     */
    public void releaseRenderer() {
        if (glView == null) {
            if (renderer != null) {
                renderer.stopRendering();
            }
        } else {
            glView.queueEvent(() -> releaseRendererOnGlThread());
        }
    }


    /**
     * The magnetic sensor is registered at UI rate; with no rotation vector but an accelerometer
     * present, the render loop supplies redraws that rotation events would otherwise trigger.
     */
    public void registerSensors() {
        if (hasPrimarySensor) {
            sensorManager.registerListener(this, primarySensor, SensorManager.SENSOR_DELAY_UI);
        }
        if (!hasRotationVectorSensor) {
            if (fallbackRotationSensor != null) {
                startRenderLoop();
            }
        }
    }

    /**
     * Registered at the faster game rate because each event triggers a redraw.
     */
    public void registerRotationVectorSensor() {
        if (hasRotationVectorSensor) {
            sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * The flag check keeps a second call from starting another thread while one runs.
     */
    public void startRenderLoop() {
        if (rendering) {
            return;
        }
        rendering = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (rendering) {
                    // Polls without sleeping and renders at most every 32 ms (1000 / 31 in integer
                    // division), about 31 frames a second, advancing the spiral after each
                    // request.
                    if ((System.currentTimeMillis() - lastRenderTime) >= 1000 / 31) {
                        glView.requestRender();
                        lastRenderTime = System.currentTimeMillis();
                        renderer.updateSpiral();
                    }
                }
            }
        }).start();
    }

    /**
     * Prefers the calibrated magnetic field sensor and falls back to the uncalibrated one; with no
     * sensor service it also sets sensorsUnavailable.
     */
    public void initPrimarySensor() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            hasPrimarySensor = false;
            sensorsUnavailable = true;
            return;
        }
        primarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (primarySensor != null) {
            hasPrimarySensor = true;
        } else {
            primarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
            if (primarySensor != null) {
                hasPrimarySensor = true;
            } else {
                hasPrimarySensor = false;
            }
        }
    }

    /**
     * hasRotationVectorSensor is reset before the lookup so a repeated call reflects only the
     * current result; the accelerometer fallback prefers the uncalibrated type.
     */
    public void initRotationSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            hasRotationVectorSensor = false;
            sensorsUnavailable = true;
            return;
        }
        hasRotationVectorSensor = false;
        // The game rotation vector is only used when TorteTor reports a gyroscope.
        if (TorteTor.hasGyroscope) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (rotationVectorSensor != null) {
                hasRotationVectorSensor = true;
            }
        }
        fallbackRotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED);
        if (fallbackRotationSensor == null) {
            fallbackRotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    /**
     * Starts a new thread on each call; readAudioLoop returns at once if recording is false.
     */
    public void startAudioThread() {
        audioThread = new Thread() {
            @Override
            public void run() {
                readAudioLoop();
            }
        };
        audioThread.start();
    }

    /**
     * Returns while a frame loop is marked active; runFrameLoop itself sets the flag once the
     * thread runs.
     */
    public void startFrameThread() {
        if (frameLoopActive) {
            return;
        }
        frameThread = new Thread() {
            @Override
            public void run() {
                runFrameLoop();
            }
        };
        frameThread.start();
    }

    // Stops recording and remembers the listener for the finished session
    public void switchScreen(boolean shouldSwitch, ScreenTransitionCallback callback) {
        recording = false;
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setRecording(recording);
            }
        });
        stopAudioRecord();
        this.pendingCallback = callback;
    }

    /**
     * Called by SeerVisualView for each frame; the encoder gets it only while recording, the
     * renderer always, on the GL thread.
     */
    @Override
    public void onFrame(ByteBuffer frameData, float frameIndex, int width, int height) {
        if (recording) {
            recorder.onFrame(frameData, frameIndex, width, height);
        }
        glView.queueEvent(() -> forwardFrame(frameData, frameIndex, width, height));
    }

    /**
     * The encoder gets every update along with the caller's recording flag; the renderer's copy is
     * applied on the GL thread.
     */
    @Override
    public void onAnimationUpdate(Bitmap animFrame, float animOffset, float timeOffset, boolean recording) {
        recorder.onAnimationUpdate(animFrame, animOffset, timeOffset, recording);
        glView.queueEvent(() -> updateImageParams(animOffset, timeOffset, animFrame));
    }

    /**
     * While recording, settings first end the session and hand an ActivityViewerListener to
     * switchScreen; otherwise ARSettingsActivity opens directly.
     */
    public void launchSettings(View view) {
        if (recording) {
            switchScreen(false, new ActivityViewerListener(StereoscopicViewerActivity.this));
        } else {
            startActivity(new Intent(StereoscopicViewerActivity.this, ARSettingsActivity.class));
        }
    }

    /**
     * Listener passed to the most recent switchScreen call.
     */
    ScreenTransitionCallback pendingCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            getWindow().setNavigationBarColor(getColor(R.color.navigationBar));
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Swiping shows the bars only for a while, and the insets listener hides them again on the
        // next dispatch.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        getWindow().getDecorView().setOnApplyWindowInsetsListener((view, windowInsets) -> {
            return applyWindowInsets(controller, view, windowInsets);
        });
        setContentView(R.layout.activityStereoscopicViewer);
        visualView = new SeerVisualView(this);
        visualView.setGlSemaphore(frameSemaphore);
        visualView.setDelegate(this);
        findViewById(R.id.backButton).setOnClickListener(view -> onBackClick(view));
        recorder.setContext(this);
        recorder.setEffectsEnabled(false);
        // xDpi and yDpi must be read before initRenderer because the renderer constructor receives
        // them.
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        xDpi = metrics.xdpi;
        yDpi = metrics.ydpi;
        updateScreenSize();
        TorteTor.hideKeyboard(StereoscopicViewerActivity.this);
        // Sensors are looked up here so that onResume can register them.
        initPrimarySensor();
        initRotationSensors();
        initRenderer();
        // Without an investigation file initRenderer has finished the activity and made no renderer.
        if (renderer == null) {
            return;
        }
        overlayView = findViewById(R.id.overlay);
        topLabel = findViewById(R.id.overlayTopText);
        middleLabel = findViewById(R.id.overlayMiddleText);
        bottomLabel = findViewById(R.id.overlayBottomText);
        overlayView.setVisibility(View.GONE);
        // With a gyroscope the control bar, record and arrow buttons are hidden; otherwise the
        // record button is hidden on the "estes" screen or for unsubscribed users and the arrows
        // cycle modes.
        boolean hasGyro = TorteTor.hasGyroscope;
        if (hasGyro) {
            findViewById(R.id.controlBar).setVisibility(View.GONE);
            findViewById(R.id.recordButton).setVisibility(View.GONE);
            findViewById(R.id.leftButton).setVisibility(View.GONE);
            findViewById(R.id.rightButton).setVisibility(View.GONE);
        } else {
            if (renderer.screenName.equals("estes")) {
                findViewById(R.id.recordButton).setVisibility(View.GONE);
            } else {
                findViewById(R.id.recordButton).setOnClickListener(view -> onRecordClick(view));
            }
            if (!TorteTor.isSubscribed()) {
                findViewById(R.id.recordButton).setVisibility(View.GONE);
            }
            findViewById(R.id.leftButton).setOnClickListener(view -> onLeftButtonClick(view));
            findViewById(R.id.rightButton).setOnClickListener(view -> onRightButtonClick(view));
        }
    }

    /**
     * Only the framework call runs here; the frame loop also ends on its own by checking
     * isDestroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visual view stops first, the renderer pause is queued, and the frame loop ends
        // because it only serves recordings.
        visualView.stop();
        if (renderer != null) {
            glView.queueEvent(() -> pauseRenderer());
        }
        // The frame loop serves recordings only; startRecording starts it again.
        frameLoopActive = false;
        // While recording, pausing first ends the session through switchScreen.
        if (recording) {
            // recording is cleared here before switchScreen, which clears it again and stops the
            // microphone ahead of pauseCapture.
            paused = false;
            recording = false;
            switchScreen(true, new ActivityViewerListener(StereoscopicViewerActivity.this));
            pauseCapture();
        } else {
            paused = true;
            pauseCapture();
        }
    }

    /**
     * Restarts what onPause stopped; the view size is only reset once initRenderer has built the
     * renderer and set audioReady.
     */
    @Override
    protected void onResume() {
        super.onResume();
        visualView.start();
        if (glView != null) {
            glView.onResume();
        }
        registerSensors();
        registerRotationVectorSensor();
        // Same 1920x1080 size that initRenderer passes to the SeerRenderer2 constructor.
        Size baseSize = new Size(1920, 1080);
        if (renderer != null && audioReady) {
            glView.queueEvent(() -> applyViewSize(baseSize));
        }
    }

    @Override public void onSensorChanged(SensorEvent sensorEvent) {

        if (sensorEvent.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR)
        {
            boolean acquired = false;

            try {
                // tryAcquire does not block, so a rotation sample is dropped while another user
                // holds the permit instead of stalling the sensor thread.
                acquired = frameSemaphore.tryAcquire();
                if (!acquired)
                    return;

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // The framework reuses the event object, so the task keeps its own copy of the sample.
            final float[] rotation = sensorEvent.values.clone();
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Samples that arrive before the renderer's scene is set up are discarded on
                    // the GL thread.
                    if (!renderer.sceneInitialised)
                        return;

                    // The rotation vector becomes a rotation matrix and then azimuth, pitch and
                    // roll in renderer.orientationAngles before the renderer recomputes its
                    // matrices.
                    SensorManager.getRotationMatrixFromVector(renderer.tempMatrix, rotation);

                    SensorManager.getOrientation(renderer.tempMatrix, renderer.orientationAngles);
                    renderer.updateOrientation();
                    renderer.updateViewMatrix();
                }
            });

            // The permit is released once the task is queued, before the GL thread runs it, and a
            // redraw is requested for the new orientation.
            frameSemaphore.release();
            glView.requestRender();
        } else
        if(sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER_UNCALIBRATED)
        {
        } else
        if(sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
        } else
        if(sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD || sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)
        {
            // Magnetic events reach the visual view only on the "seer" screen, and for noiseMode 2
            // and up only when premium is enabled.
            if (!renderer.screenName.equals("seer")) {
                return;
            }
            if (renderer.noiseMode >= 2) {
                if (!renderer.premiumEnabled) {
                    return;
                }
            }
            visualView.handleSensorEvent(sensorEvent, new SeerVisualView.ResultCallback() {
                @Override
                public void onResult(boolean done) {
                }
            });
        }
    }

    /**
     * Without premium only lastRecordingTime is stamped; with it, recording is set before the
     * audio and frame threads start because readAudioLoop returns at once while it is false.
     */
    public void startRecording() {
        if (!renderer.premiumEnabled) {
            renderer.lastRecordingTime = System.currentTimeMillis();
        } else {
            recording = true;
            openAudioRecord();
            startAudioThread();
            startFrameThread();
            // The encoder state and timestamp are reset before the session name and recording flag
            // are posted to the GL thread.
            String investigationFile = TorteTor.getInvestigationFile(this);
            recorder.resetState();
            audioTimestamp = new AudioTimestamp();
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.setSessionName(investigationFile);
                    renderer.setRecording(recording);
                }
            });
        }
    }

    /**
     * Missing permissions finish the activity; an existing initialised recorder is just restarted,
     * and anything else is replaced by a new one.
     */
    public void openAudioRecord() {
        if (!PermissionUtils.hasAllPermissions(this)) {
            finish();
        } else {
            try {
                AudioRecord current = audioRecord;
                if (current == null || current.getState() != AudioRecord.STATE_INITIALIZED) {
                    audioRecord = null;
                } else {
                    audioRecord.startRecording();
                    return;
                }
            } catch (Exception e) {
                audioRecord = null;
            }
            // NUM_SAMPLES is 1024 unless bufferSize is smaller.
            bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
            NUM_SAMPLES = 1024;
            if (NUM_SAMPLES > bufferSize) {
                NUM_SAMPLES = bufferSize;
            }
            try {
                // An instance that fails to initialise is dropped, so
                // readers see null instead of an unusable recorder.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    audioRecord = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failure to start is only printed and the recorder stays assigned.
            AudioRecord created = audioRecord;
            if (created != null) {
                try {
                    created.startRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * recording starts out matching the shared encoder, and the resolution comes from the
     * videoResolution preference with 720p as default.
     */
    public void initRenderer() {
        recording = recorder.isRunning();
        resolution = SettingsActivity.Resolution.fromLabel(TorteTor.getStringPref("videoResolution", "720p"));
        String sessionName = TorteTor.getInvestigationFile(this);
        // Returns before any renderer exists, which onCreate detects by its null check.
        if (sessionName == null) {
            finish();
            return;
        }
        // The GL view and renderer are built only once; later calls only start the frame thread
        // and set audioReady.
        if (glView == null) {
            glView = findViewById(R.id.glSurfaceView);
            // The client version must be set before setRenderer to get an OpenGL ES 2 context.
            glView.setEGLContextClientVersion(2);
            renderer = new SeerRenderer2(recorder, sessionName, 1920, 1080, 4000, this, frameSemaphore, xDpi, yDpi);
            try {
                // A beginningMode extra overrides the renderer's screen; when there are no extras
                // the exception is swallowed and the default screen stays.
                String mode = getIntent().getExtras().getString("beginningMode");
                if (mode != null) {
                    renderer.screenName = mode;
                }
            } catch (Exception e) {}
            renderer.startRendering();
            // setRenderMode has to follow setRenderer, which starts the GL thread.
            glView.setRenderer(renderer);
            // Frames are drawn only on requestRender, which comes from
            // sensor events and the render loop.
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            glView.setVisibility(View.VISIBLE);
            glView.onResume();
        }
        startFrameThread();
        // Lets readAudioLoop get past its wait and lets onResume apply the view size.
        audioReady = true;
    }

    /**
     * Marker type with no methods for the listeners given to switchScreen.
     */
    interface ScreenTransitionCallback {}
}
