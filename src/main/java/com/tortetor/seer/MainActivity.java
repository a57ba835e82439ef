/*
 * Runs the main camera screen. It picks a front or back camera through Camera2 and opens it on a
 * background executor, guarded by the one-permit cameraLock. The camera's frames go into a
 * SurfaceTexture that a GLSurfaceView renderer draws and a TextureMovieEncoder records, while a
 * separate thread reads microphone PCM and passes it to the same encoder. The record button flips
 * the recording flag; stopRecording only flags the stop and stores a callback that
 * runPendingCallback runs once. Around that loop the activity maintains a rebuilt list of overlay
 * cards, a still-there idle check, a free-tier countdown, upgrade and review prompts, sensor
 * events forwarded to seerView, and orientation changes that push a new configuration into the
 * renderer. Most state is plain fields shared by the UI thread, camera callbacks, the audio
 * thread, the render thread and the GL thread.
 */
package com.tortetor.seer;

import app.pageedit.CommunityPage;

import app.language.LanguageAdapter;
import settings.LayoutSettings.VideoLayout;

import gestures.PreviewTouchListener;
import setup.PurchaseInit;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortetor.billing.BillingManager;
import com.tortetor.billing.MerchActivity;
import com.tortetor.billing.ShopifyPurchaseActivity;
import com.tortetor.seer.printing.PrintNavigationController;
import com.tortetor.settings.LanguageActivity;
import com.tortetor.settings.PermissionsActivity;
import com.tortetor.ui.AboutActivity;
import com.tortetor.ui.AspectFrameLayout;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.ui.GTMenu;
import com.tortetor.utils.AppInstallerActivity;
import com.tortetor.utils.BaseTipActivity;
import com.tortetor.utils.DisclaimerActivity;
import com.tortetor.utils.FBMessagingService;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.InAppMessages;
import com.tortetor.utils.PermissionUtils;
import com.tortetor.utils.SettingsObserver;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Frame-available callbacks request a GL render, spinner selections change the filter on the GL
 * thread, and sensor readings feed the data-limit checks before being handed to seerView.
 */
public class MainActivity extends BaseTipActivity implements
        SurfaceTexture.OnFrameAvailableListener, AdapterView.OnItemSelectedListener, SensorEventListener{

    /**
     * Used both for AudioRecord.getMinBufferSize and for the AudioRecord constructor in
     * startAudioRecord, so the buffer size and the stream always agree on the rate.
     */
    private static final int SAMPLING_RATE_IN_HZ = 44100;

    private GLSurfaceView glView;

    //rendering
    private PreviewRenderer renderer;
    /**
     * Created once in setupPreview on the main looper. It delivers the preview SurfaceTexture to
     * onSurfaceTextureReady and is also passed to openCamera, session creation and repeating
     * requests.
     */
    private SurfaceHandler cameraHandler;

    /**
     * Usable window size in pixels, refreshed by updateDisplaySize. setupCamera compares the two
     * values to decide whether the preview aspect must be swapped for portrait and to size the
     * preview.
     */
    public int screenHeight;
    public int screenWidth;

    //are we currently recording video?
    private boolean recording;

    /**
     * Filled once by the first setupCamera call; camerasEnumerated keeps later calls from listing
     * the cameras again.
     */
    String[] cameraIds;
    SettingsObserver settingsObserver;
    /**
     * Encoder-capable sizes of the current camera, as returned for MediaCodec outputs;
     * chooseBestResolution picks recordSize from them.
     */
    public Size[] outputSizes;

    // recording resolution
    private Size recordSize;
    /**
     * Shared between the UI thread and the audio thread. Setting it to null is what ends
     * runAudioCaptureLoop, so stopAudioRecording and onRecordingStopped act as the loop's stop
     * signal.
     */
    AudioRecord audioRecord;
    private Size previewSize;
    /**
     * Result of AudioRecord.getMinBufferSize for 44.1 kHz 16-bit PCM; it sizes the AudioRecord
     * itself and caps audioBufferSize.
     */
    int minBufferSize;
    private CameraDevice cameraDevice;
    Thread audioThread;
    Thread renderThread;
    Matrix previewMatrix;
    /**
     * Stored by stopRecording and consumed at most once by runPendingCallback, which clears it
     * after running it.
     */
    OnCompleteCallback pendingCallback;

    //alerts
    MediaPlayer shutterPlayer;

    //sensor contexts
    SensorManager sensorManager;
    /**
     * Magnetometer found by initSensors (calibrated if present, else uncalibrated);
     * secondarySensor is looked up only when this stays null.
     */
    Sensor primarySensor;
    Sensor secondarySensor;

    /**
     * Set by onSurfaceTextureReady; setupCamera returns early while it is null, so no camera is
     * opened before the GL side has produced a texture.
     */
    SurfaceTexture surfaceTexture;
    Surface previewSurface;
    /**
     * Rebuilt for each capture session in createCaptureSession and mutated by toggleTorch, which
     * resubmits it as the repeating request.
     */
    CaptureRequest.Builder captureRequestBuilder;
    CameraCaptureSession captureSession;

    GTMenu menu;

    //records the accurate visual
    SeerVisualView seerView;

    /**
     * Created in onCreate, enabled in onStart and disabled in onStop; onDestroy drops the
     * reference.
     */
    DisplayOrientationListener orientationListener;

    boolean muted = false;

    //headsup displays
    private final InAppMessageReceiver inAppReceiver = new InAppMessageReceiver();

    //video counter
    int videoCount = 0;

    //camera failure attempts
    private int cameraErrorCount = 0;

    /**
     * One-permit semaphore shared with the recorder, the renderer and seerView (through
     * setGlSemaphore). The class only hands it out; opening and closing the camera is guarded by
     * cameraLock instead.
     */
    final Semaphore cameraSemaphore = new Semaphore(1);

    //recorder
    private final TextureMovieEncoder recorder = new TextureMovieEncoder(cameraSemaphore);

    public boolean debugMode = false;

    //camera engine is ready w/ textures
    public boolean cameraReady = false;

    /**
     * Overwritten by chooseBestResolution and setupPreview from the stored videoResolution label;
     * updateRendererSize falls back on it when recordSize is still null.
     */
    SettingsActivity.Resolution resolution = SettingsActivity.Resolution.HD_720P;

    //we have requested permissions before we were ready
    boolean cameraStartRequested = false;

    final boolean filterEnabled = false;
    /**
     * Seconds chosen by the latest scheduleStillThereCheck. It also acts as a token:
     * checkStillThere ignores any delayed run whose delay no longer matches this value.
     */
    int stillThereDelay = 0;

    //warnings
    boolean recordingWarningShown = false;
    /**
     * Filled by updateRecordingWarningState and passed to showPurchasePopup when the locked record
     * button is tapped; both are empty when no purchase warning applies.
     */
    String warningTitle = "";
    String warningMessage = "";

    /**
     * Set on the first review request, so an activity instance asks for an in-app review at most
     * once even though the threshold keeps advancing.
     */
    boolean reviewRequested = false;
    /**
     * True from switchCameraButton until a camera callback (opened, error or disconnected) clears
     * it; while set, record taps, configuration changes and visibility updates are ignored.
     */
    boolean cameraSwitching = false;
    public boolean previewFullSize = true;
    boolean moreMenuOpen = false;
    boolean stillThereEnabled = true;
    int audioBufferSize = 0;

    /**
     * inAppShown means the data-warning card is in the overlay list; inAppSuppressed stops premium
     * users from seeing it again until onResume clears it.
     */
    boolean inAppShown = false;
    boolean inAppSuppressed = false;
    String dataWarningTitle = "";
    String dataWarningMessage = "";
    /**
     * Changed only through setDataLimitWarning, which posts the change to the UI thread when the
     * value differs.
     */
    boolean globalMessageActive = false;

    //internet check
    long lastDataCheckTime = System.currentTimeMillis() + 2000L;

    /**
     * Name of the first sensor type that reported, shown in the sensor debug text; it is never
     * overwritten once set.
     */
    String sensorType = null;
    double sensorMagnitude = 0.0;

    boolean hasPrimarySensor = false;
    boolean hasSecondarySensor = false;

    //total count of all videos taken
    int totalVideos = 0;

    //prompt for review?
    boolean reviewDisabled = false;
    /**
     * Video-count thresholds loaded by loadSettings (defaults 10 and 12). requestReviewIfDue moves
     * the first ahead by 10, scheduleNextInAppPrompt moves the second ahead by 8.
     */
    int nextReviewAt = 10;
    int nextInAppAt = 12;

    boolean hasCustomLogo = false;
    /**
     * Whether the camera feed is on. When false, no camera device is opened and runRenderLoop
     * drives the GL view instead.
     */
    boolean videoOn = true;

    //debugging
    boolean debugSensors = false;

    int skinIndex = 0;
    boolean torchOn = false;
    boolean countdownShown = false;
    /**
     * Wall-clock time of the last render request in runRenderLoop; reset to 0 at loop start so the
     * first iteration renders at once.
     */
    long lastFrameTime = 0L;
    /**
     * Loop flag for the video-off render thread; stopCameraSession, releaseCameraAsync and
     * tearDownRecording clear it to end the loop.
     */
    boolean renderLoopRunning = false;
    /**
     * Filled by AudioRecord.getTimestamp after each read and replaced with a fresh instance on
     * each startRecording.
     */
    AudioTimestamp audioTimestamp = new AudioTimestamp();
    final AtomicBoolean globalMessageDue = new AtomicBoolean(false);
    boolean hasPermissions = false;

    /**
     * Only the first qualifying camera of each facing is kept, so cameraCount is at most 2 and the
     * switch button swaps between exactly these two.
     */
    String frontCameraId = null;
    CameraCharacteristics frontCharacteristics = null;
    String backCameraId = null;
    CameraCharacteristics backCharacteristics = null;
    String currentCameraId = null;
    CameraCharacteristics currentCharacteristics = null;
    int cameraCount = 0;
    boolean camerasEnumerated = false;

    /**
     * updateControlVisibility matches these exact strings to choose the translated error text, so
     * any new message set here needs a matching branch there.
     */
    public String cameraError = "No error";
    /**
     * One permit: openCameraDevice takes it before openCamera and a device callback gives it back;
     * closeCameraDevice takes it so a close cannot interleave with an open still in flight.
     */
    private final Semaphore cameraLock = new Semaphore(1);

    boolean hasCameraPermission = false;
    boolean hasAudioPermission = false;
    boolean cameraFailed = false;

    /**
     * Device callbacks arrive on cameraHandler's main looper; each path clears cameraSwitching and
     * refreshes the controls through refreshUi.
     */
    private final CameraDevice.StateCallback cameraCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice camera) {
            // Gives the permit back and closes the device, then clears cameraDevice so
            // createCaptureSession and toggleTorch do nothing until a new open succeeds.
            cameraLock.release();
            camera.close();
            cameraDevice = null;
            cameraSwitching = false;
            runOnUiThread(() -> refreshUi());
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            cameraSwitching = false;
            // The platform asks for an errored device to be closed; setup below opens a new one.
            camera.close();
            cameraDevice = null;
            // While recording, the error also ends the recording through stopRecording, and the
            // permit is not released on this path; otherwise the permit is returned here.
            if (recording) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "The camera stopped unexpectedly.", Toast.LENGTH_LONG).show());
                recording = false;
                stopRecording(null);
            } else {
                cameraLock.release();
            }
            // Maps the platform error code to one of the strings that updateControlVisibility
            // recognises; unknown codes use the generic device-error text.
            if (error == ERROR_CAMERA_DEVICE) {
                cameraError = "Camera device experienced fatal error";
            } else if (error == ERROR_CAMERA_SERVICE) {
                cameraError = "Camera server experienced fatal error";
            } else if (error == ERROR_CAMERA_DISABLED) {
                cameraError = "Camera is disabled";
            } else if (error == ERROR_CAMERA_IN_USE) {
                cameraError = "Camera already in use";
            } else if (error == ERROR_MAX_CAMERAS_IN_USE) {
                cameraError = "MAx cameras in use";
            } else {
                cameraError = "Camera device experienced fatal error";
            }

            // Give up after three errors, otherwise try to set the camera up again
            cameraErrorCount++;
            // onOpened resets cameraErrorCount to 0, so only three errors with no successful open
            // in between (1, 2, 3) end in the failure panel; fewer errors trigger a fresh setup.
            if (cameraErrorCount >= 3) {
                cameraFailed = true;
                showCameraFailure();
                return;
            }
            // setupCamera starts a new open on an executor. With cameraDevice null here,
            // createCaptureSession returns at once, and the session is built in onOpened instead.
            setupCamera();
            createCaptureSession();
            runOnUiThread(() -> refreshUi());
        }

        @Override
        public void onOpened(CameraDevice camera) {
            // The device is stored before the permit is released so that closeCameraDevice, which
            // waits on the same lock, always finds it; then a session is built and the error
            // streak is reset.
            cameraDevice = camera;
            cameraLock.release();
            createCaptureSession();
            cameraErrorCount = 0;
            cameraSwitching = false;
            runOnUiThread(() -> refreshUi());
        }
    };

    //recording bitrate
    int bitrate = 4_000_000;

    /**
     * Time of the last accepted record tap; clickToggleRecording ignores taps less than 1000 ms
     * after it.
     */
    private long lastRecordTap = 0L;

    //still there
    private long firstIdleTime = 0L;
    private long lastGlobalCheck = 0L;

    final int frameRate = 60;
    boolean tutorialShown = false;

    //volume protection
    public float maxVolume = 0.0F;
    public float currentVolume = 0.0F;
    public boolean volumeLow = false;
    public boolean volumeWarningDismissed = false;

    /**
     * Filter mode from 0 to 5, cycled by swipes; for free users any value above 1 locks the record
     * button through updateRecordingWarningState.
     */
    public int filterIndex = 0;

    private void dismissDebug() {
        removeDebug(null);
        refreshOverlays();
        refreshUi();
    }

    private void fixVolumeFromCard() {
        fixVolume(null);
        refreshOverlays();
        refreshUi();
    }

    /**
     * Runs from the delayed post made by scheduleStillThereCheck. Example: a check posted for 420
     * s followed by a newer one for 350 s leaves stillThereDelay at 350, so the 420 s run returns
     * without acting. When it fires, seerView is stopped until the alert callback restarts it and
     * schedules the next check.
     */
    private void checkStillThere(int myDelay) {
        //a newer check has been scheduled
        if (stillThereDelay != myDelay) return;
        if (recording) return;
        if (stillThereEnabled) {
            if (seerView != null) {
                seerView.stop();
                TorteTor.showAlert(this, "StillThere", "StillThereDescription", () -> {
                    seerView.start();
                    scheduleStillThereCheck();
                });
            }
        }
    }

    void dismissVolumeWarning() {
        volumeWarningDismissed = true;
        refreshOverlays();
        refreshUi();
    }

    /**
     * Runs on the GL thread, queued by startRecording, so the output path and the display, torch,
     * filter and recording flags reach the renderer in a single GL event.
     */
    private void applyRecordingSettings(String title) {
        renderer.setOutputPath(title);
        renderer.setDisplayOn(videoOn);
        renderer.setMirrored(torchOn);
        renderer.setFilterMode(filterIndex);
        renderer.setRecording(recording);
    }

    /**
     * Runs when the review flow completes with any result and stores stopAskingForReview, which
     * loadSettings reads into reviewDisabled.
     */
    private static void onReviewFinished(Task<Void> task) {
        TorteTor.putBoolean("stopAskingForReview", true);
    }

    /**
     * If the review request fails, nothing is stored, so a later threshold may ask again in a new
     * activity instance.
     */
    private static void onReviewFlowRequested(ReviewManager manager, Activity activity, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            manager.launchReviewFlow(activity, task.getResult()).addOnCompleteListener(MainActivity::onReviewFinished);
        }
    }

    /**
     * Chooses the action by comparing the card's message with the translation of each known key,
     * so it relies on showDataWarning having stored the translated text of the same key. Free
     * limit: purchase popup with "#" replaced by 10. Premium limit: settings screen. Anything
     * else, such as the internet warning: the card is just hidden.
     */
    private void onDataWarningTapped() {
        if (dataWarningMessage.equals(TorteTor.translate(this, "YouHaveExceededTheFreeDataLimit"))) {
            suppressInAppMessage();
            String title = TorteTor.translate(this, "DailyLimitExceeded");
            String desc = TorteTor.translate(this, "FreeLimitExceededDescriptionSeer").replace("#", "10");
            showPurchasePopup(title, desc);
        } else if (dataWarningMessage.equals(TorteTor.translate(this, "SeerDataLimitExceededPremium"))) {
            suppressInAppMessage();
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        } else {
            suppressInAppMessage();
        }
    }

    private void refreshUiState() {
        refreshOverlays();
        refreshUi();
    }

    private void applyVideoOnToRenderer() {
        renderer.setDisplayOn(videoOn);
    }

    /**
     * Takes cameraLock so the close waits for any open between tryAcquire and its callback. An
     * interrupt while waiting is rethrown as a RuntimeException.
     */
    protected void closeCameraDevice() {
        try {
            cameraLock.acquire();
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (InterruptedException x) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            cameraLock.release();
        }
    }

    private static void onNotificationsLoaded(String url, int error, JSONObject returnData) {
    }

    /**
     * Runs on an executor after onSurfaceTextureReady. When the camera has failed, orientation
     * handling is locked so onOrientationChanged stops pushing renderer configs.
     */
    private void restartCameraPreview() {
        createCaptureSession();
        if (cameraFailed) {
            orientationListener.orientationLocked = true;
        }
    }

    /**
     * Rebuilds the overlay column from scratch on each call, so every card reflects the current
     * flags and stored values. Cards are added in a fixed order: debug, volume and inbox first,
     * then, only when not recording, community, data warning, recommended video, recommended link
     * and global message.
     */
    private void updateOverlayBanners() {
        showPendingTip();

        // Any exception from this lookup is swallowed, so a layout without sensorDebugText still
        // gets the rest of its overlays.
        try {
            if (debugSensors) {
                findViewById(R.id.sensorDebugText).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.sensorDebugText).setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }

        LinearLayout overlayLayout = findViewById(R.id.overlayLayout);
        if (overlayLayout == null) return;
        overlayLayout.removeAllViews();

        if (debugMode) {
            addInfoCard(this, overlayLayout, R.drawable.icDebug, "DEBUG MODE", "Tap here to disable", () -> dismissDebug(), () -> dismissDebug());
            overlayLayout.setVisibility(View.VISIBLE);
        }

        if (this.volumeLow && !volumeWarningDismissed) {
            addInfoCard(this, overlayLayout, R.drawable.icVolumeWarning, TorteTor.translate(this, "VolumeWarning"), TorteTor.translate(this, "ClickHereToFix"), () -> fixVolumeFromCard(), () -> dismissVolumeWarning());
        }

        // One unread item uses the singular text; otherwise "%@" in the plural text is replaced by
        // the count, e.g. 3 gives the plural text with "3".
        int inbox = TorteTor.getInt("inbox", 0);
        if (inbox > 0) {
            addInfoCard(this, overlayLayout, R.drawable.icNotification, inbox == 1 ? TorteTor.translate(this, "1Notification") : TorteTor.translate(this, "XNotifications").replace("%@", "" + inbox), TorteTor.translate(this, "TapToView"), this::openNotifications, this::fetchNotifications);
        }

        // While recording, only the debug, volume and inbox cards can appear.
        if (recording) {
            return;
        }

        if (InAppMessages.hasCommunityMessage(this)) {
            String communitySnippetRaw = InAppMessages.getCommunitySnippet();
            // A community card needs a non-empty snippet, the hasCommunityTab flag and a
            // successful CommunityPage.parse; tapping or dismissing clears the community message
            // before refreshing.
            if (communitySnippetRaw != null && !communitySnippetRaw.equals("") && TorteTor.getBoolean("hasCommunityTab", false)) {
                CommunityPage page = CommunityPage.parse(communitySnippetRaw);
                if (page != null) {
                    addInfoCard(this, overlayLayout, R.drawable.icCommunity, "Welcome to " + page.name, "Tap to read more...", () -> {
                        InAppMessages.clearCommunity();
                        refreshOverlays();
                        refreshUi();
                        Intent i = new Intent(MainActivity.this, BottomNavigationActivity.class);
                        i.putExtra("page", page.id);
                        startActivity(i);
                    }, () -> {
                        InAppMessages.clearCommunity();
                        refreshOverlays();
                        refreshUi();
                    });
                }
            }
        }

        if (inAppShown) {
            addInfoCard(this, overlayLayout, R.drawable.icDataWarning, dataWarningTitle, dataWarningMessage, () -> onDataWarningTapped(), this::suppressInAppMessage);
        }

        if (TorteTor.getBoolean("hasRecommendedVideo", false)) {
            // The thumbnail URL is built from the stored video id. Both actions clear
            // hasRecommendedVideo before refreshing, so the rebuilt list no longer contains the
            // card.
            addFeatureCard(this, overlayLayout, R.drawable.icVideo, TorteTor.getString("recommendedVideoMessage", ""), TorteTor.getString("recommendedVideoAction", ""), "https://img.youtube.com/vi/" + TorteTor.getString("recommendedVideoId", "") + "/mqdefault.jpg", () -> {
                TorteTor.putBoolean("hasRecommendedVideo", false);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + TorteTor.getString("recommendedVideoId", ""))));
                refreshOverlays();
                refreshUi();
                TorteTor.logEvent("watch_video", TorteTor.getString("recommendedVideoMessage", ""), TorteTor.getString("recommendedVideoId", ""), null);
            }, () -> {
                TorteTor.putBoolean("hasRecommendedVideo", false);
                refreshOverlays();
                refreshUi();
                TorteTor.logEvent("dismiss_video", TorteTor.getString("recommendedVideoMessage", ""), TorteTor.getString("recommendedVideoId", ""), null);
            });
        }

        if (TorteTor.getBoolean("hasRecommendedLink", false)) {
            addInfoCard(this, overlayLayout, R.drawable.icLink, TorteTor.getString("recommendedLinkMessage", ""), TorteTor.getString("recommendedLinkAction", ""), () -> {
                TorteTor.putBoolean("hasRecommendedLink", false);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TorteTor.getString("recommendedLinkUrl", ""))));
                refreshOverlays();
                refreshUi();
                TorteTor.logEvent("follow_link", TorteTor.getString("recommendedLinkMessage", ""), null, null);
            }, () -> {
                TorteTor.putBoolean("hasRecommendedLink", false);
                refreshOverlays();
                refreshUi();
                TorteTor.logEvent("dismiss_link", TorteTor.getString("recommendedLinkMessage", ""), null, null);
            });
        }

        // restoreDisabled is set when onResume launches the tutorial, which keeps the global
        // message card hidden in that case.
        if (TorteTor.getBoolean("hasGlobalMessage", false) && !restoreDisabled) {
            int iconId = R.drawable.icGlobal;
            // The stored icon name is resolved to a drawable by name; checkGlobalMessageDue stores
            // "gift" for the upgrade message, and an empty name keeps the default globe icon.
            if (!TorteTor.getString("globalIcon", "").equals("")) {
                iconId = getResources().getIdentifier(TorteTor.getString("globalIcon", ""), "drawable", getPackageName());
            }
            addFeatureCard(this, overlayLayout, iconId, TorteTor.getString("globalMessage", ""), TorteTor.getString("globalAction", ""), TorteTor.getString("globalImageURL", ""), this::onGlobalMessageTapped, this::clearGlobalMessage);
        }
    }

    /**
     * UI-thread half of hidePreviewControls; hides the logo, top bar, idle controls, record button
     * and error panel while a recording is being saved.
     */
    private void hidePreviewControlsNow() {
        findViewById(R.id.logoButton).setVisibility(View.GONE);
        findViewById(R.id.topBar).setVisibility(View.GONE);
        findViewById(R.id.idleControls).setVisibility(View.GONE);
        findViewById(R.id.recordButton).setVisibility(View.GONE);
        findViewById(R.id.errorLayout).setVisibility(View.GONE);
    }

    private void hideCaptureOverlay() {
        findViewById(R.id.savingProgress).setVisibility(View.GONE);
        refreshUi();
    }

    /**
     * On API 30 and later, the window bounds minus system-bar insets are used: bounds of 1080x2400
     * with an 80 px top inset and a 120 px bottom inset give screenHeight 2200. Older versions
     * read DisplayMetrics instead.
     */
    private void updateDisplaySize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics wm = this.getWindowManager().getCurrentWindowMetrics();
            Insets ins = wm.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            screenHeight = wm.getBounds().height() - ins.top - ins.bottom;
            screenWidth = wm.getBounds().width() - ins.left - ins.right;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenHeight = displayMetrics.heightPixels;
            screenWidth = displayMetrics.widthPixels;
        }
    }

    /**
     * Called on a background executor from scheduleShutterSoundLoad; shutterPlayer stays null
     * until then, and playShutterSound returns early while it is null.
     */
    private void createShutterSound() {
        shutterPlayer = MediaPlayer.create(this, R.raw.alertSound);
    }

    /**
     * Tap handler for seerView. It does nothing while recording, or in landscape when the camera
     * is off.
     */
    private void openGallery(View view) {
        if (recording) return;
        if (!this.videoOn && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        Intent i = new Intent(MainActivity.this, SeerGalleryActivity.class);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.enter, R.anim.enter);
        this.startActivity(i, options.toBundle());
    }

    private void onMenuButtonClicked(View v) {
        menu.collapseAll();
    }

    /**
     * Needs surfaceTexture (set by onSurfaceTextureReady) and returns quietly without it. The
     * first call lists the cameras; later calls reuse the chosen camera. It then picks the record
     * size, bitrate, preview size and aspect, sizes the texture buffer, queues the renderer config
     * on the GL thread and, with video on, opens the device on a new executor. Failures set
     * cameraFailed and cameraError, which updateControlVisibility turns into the error panel.
     */
    private void setupCamera() {
        if (isFinishing()) {
            return;
        }
        if (surfaceTexture == null) {
            return;
        }
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            if (!camerasEnumerated) {
                cameraIds = manager.getCameraIdList();
                for (String cameraId : cameraIds) {
                    CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
                    StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    //We need at least one recordable resolution
                    if (map == null || chooseBestResolution(map.getOutputSizes(MediaCodec.class)) == null) {
                        continue;
                    }
                    // Cameras facing neither front nor back are not counted and cannot become
                    // front or back choices.
                    if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                        //only allow the first camera of each facing
                        if (frontCharacteristics != null) continue;
                        frontCharacteristics = cameraCharacteristics;
                        frontCameraId = cameraId;
                        cameraCount++;
                    } else if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                        if (backCharacteristics != null) continue;
                        backCharacteristics = cameraCharacteristics;
                        backCameraId = cameraId;
                        cameraCount++;
                    }

                    // Restores currentCharacteristics when currentCameraId came from the saved
                    // instance state in onCreate.
                    if (currentCameraId != null && currentCameraId.equals(cameraId)) {
                        currentCharacteristics = cameraCharacteristics;
                    }
                }
                camerasEnumerated = true;

                if (cameraCount == 0) {
                    cameraFailed = true;
                    cameraError = "No camera detected";
                    return;
                }

                // With one camera, whichever facing exists is used; with two, the front camera is
                // chosen.
                if (currentCameraId == null) {
                    if (cameraCount == 1) {
                        if (frontCameraId != null) {
                            currentCameraId = frontCameraId;
                            currentCharacteristics = frontCharacteristics;
                        } else {
                            currentCameraId = backCameraId;
                            currentCharacteristics = backCharacteristics;
                        }
                    } else {
                        //show front by default
                        currentCameraId = frontCameraId;
                        currentCharacteristics = frontCharacteristics;
                    }
                }
            }

            // Reached when, for example, a saved camera id does not match any qualifying camera.
            if (currentCharacteristics == null) {
                cameraFailed = true;
                cameraError = "No camera detected";
                return;
            }
            // The menu's hidden items are shown only when the current lens reports a flash unit.
            menu.setShowHiddenItems(Boolean.TRUE.equals(currentCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)));

            StreamConfigurationMap map = currentCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                cameraFailed = true;
                cameraError = "Camera does not support appropriate resolution";
                showCameraFailure();
                return;
            }

            outputSizes = map.getOutputSizes(MediaCodec.class);
            recordSize = chooseBestResolution(outputSizes);

            if (recordSize == null) {
                cameraFailed = true;
                cameraError = "Camera does not support appropriate resolution";
                showCameraFailure();
                return;
            }

            chooseBitrate();

            updateDisplaySize();

            // With the camera off, a 1x1 target makes every size with the record aspect big
            // enough, so chooseOutputSize returns the smallest of them.
            if (videoOn) {
                previewSize = chooseOutputSize(map.getOutputSizes(SurfaceTexture.class), screenWidth, screenHeight, recordSize);
            } else {
                previewSize = chooseOutputSize(map.getOutputSizes(SurfaceTexture.class), 1, 1, recordSize);
            }

            // Camera sizes are landscape, so portrait inverts the ratio: a 1280x720 preview on a
            // portrait screen gives 720/1280 = 0.5625.
            double previewAspectRatio;
            if (screenWidth < screenHeight) {
                previewAspectRatio = (double) previewSize.getHeight() / (double) previewSize.getWidth();
            } else {
                previewAspectRatio = (double) previewSize.getWidth() / (double) previewSize.getHeight();
            }

            ((AspectFrameLayout) findViewById(R.id.aspectLayout)).setAspectRatio(previewAspectRatio);

            // The texture buffer must match previewSize so the renderer receives frames at the
            // size configureRenderer reports.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            // configureRenderer touches the renderer, so it is queued on the GL thread after
            // previewSize and recordSize have been set above.
            glView.queueEvent(() -> configureRenderer());

            updatePreviewMatrix();

            // The SecurityException is caught below and ends setup without marking a failure;
            // onResume turns video off when camera permission is missing.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException();
            }
            // With video off, setup stops before opening the device; the render thread supplies
            // frames instead.
            if (!videoOn) {
                return;
            }
            // Opened on its own executor because openCameraDevice can block for up to 3.5 s
            // waiting for cameraLock.
            Executors.newSingleThreadExecutor().execute(() -> openCameraDevice(manager));
        } catch (SecurityException t) {
        } catch (NullPointerException e) {
            // Camera2 may fail on some devices
            e.printStackTrace();
            cameraFailed = true;
            cameraError = "Camera2 not supported";
            showCameraFailure();
        } catch (CameraAccessException e) {
            e.printStackTrace();
            cameraFailed = true;
            cameraError = "Camera not able to be accessed";
            showCameraFailure();
        } catch (RuntimeException e) {
            e.printStackTrace();
            cameraFailed = true;
            cameraError = "Camera device experienced fatal error";
            showCameraFailure();
        }
    }

    private void openSettings(View v) {
        menu.closeMenu();
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
    }

    private void openAbout(View v) {
        menu.closeMenu();
        launchSplash(null);
    }

    /**
     * Returning true consumes the long press, so a plain click is not also delivered to the record
     * button.
     */
    private boolean onRecordLongClick(View v) {
        longClickRecordingButton(v);
        return true;
    }

    /**
     * Item 0 is the camera toggle because it is added first in onCreate; without permission, the
     * permissions screen opens instead and nothing is toggled.
     */
    private void onCameraToggleClicked(View v) {
        //without camera permission, go to the permissions screen
        if (!hasCameraPermission) {
            runOnUiThread(new PermissionsLauncher(this));
            return;
        }
        menu.closeMenu();
        menu.toggleItem(0, this);
        clickToggleVideo(null);
    }

    /**
     * The mute state is stored under "mute" and read back in onCreate; in this class it only
     * silences playWarningSound.
     */
    private void toggleMuteClicked(View v) {
        muted = !muted;
        TorteTor.putBoolean("mute", muted);
        menu.closeMenu();
        menu.toggleItem(1, this);
    }

    private void onFlashClicked(View v) {
        menu.closeMenu();
        toggleTorch(null);
    }

    /**
     * nextInt(301) + 300 gives 300 to 600 s; premium users get nextInt(421) + 480, i.e. 480 to 900
     * s. Example: 450 posts a check after 450000 ms. The value is copied into a final so the
     * delayed runnable can compare it with the latest stillThereDelay.
     */
    private void scheduleStillThereCheck() {
        stillThereDelay = new Random().nextInt(301) + 300;
        if (TorteTor.isPremium()) {
            stillThereDelay = new Random().nextInt(421) + 480;
        }
        final int delay = stillThereDelay;
        new Handler(Looper.getMainLooper()).postDelayed(() -> checkStillThere(delay), delay * 1000);
    }

    /**
     * Menu entry for the gallery; unlike openGallery, it does not check the recording state or
     * orientation.
     */
    private void onGalleryClicked(View v) {
        Intent i = new Intent(MainActivity.this, SeerGalleryActivity.class);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.enter, R.anim.enter);
        this.startActivity(i, options.toBundle());
    }

    /**
     * Audio thread body. It runs only when recording was already true on entry, and it ends only
     * once audioRecord becomes null, which stopAudioRecording and onRecordingStopped do.
     */
    private void runAudioCaptureLoop() {
        if (!recording) return;
        // The 2048-byte starting buffer is replaced whenever audioBufferSize * 2 differs from its
        // length.
        byte[] audioBuffer = new byte[1024 * 2];
        while (true) {
            AudioRecord record = audioRecord;
            if (record == null) return;
            // Waits in the loop until the GL side has set cameraReady.
            if (!cameraReady) continue;
            try {
                if (record.getState() != AudioRecord.STATE_INITIALIZED) continue;
            } catch (Exception e) {
                continue;
            }

            try {
                // The buffer holds audioBufferSize * 2 bytes: an audioBufferSize of 1024 keeps the
                // initial 2048 bytes, so nothing is reallocated.
                if (audioBuffer.length != audioBufferSize * 2) {
                    audioBuffer = new byte[audioBufferSize * 2];
                }

                if (!recording) continue;

                // audioRecord is re-read because another thread can null it between the first
                // check and the read.
                AudioRecord currentRecord = audioRecord;
                if (currentRecord == null) continue;

                int samplesRead = currentRecord.read(audioBuffer, 0, audioBufferSize * 2);

                // The timestamp is taken right after the read, on the monotonic timebase, and its
                // nanoTime becomes the presentation time passed with this chunk.
                audioRecord.getTimestamp(audioTimestamp, AudioTimestamp.TIMEBASE_MONOTONIC);

                // Error codes from read drop the chunk, and the loop tries again.
                if (samplesRead == AudioRecord.ERROR_INVALID_OPERATION
                        || samplesRead == AudioRecord.ERROR_BAD_VALUE
                        || samplesRead == AudioRecord.ERROR) {
                    continue;
                }

                // Chunks are dropped until the encoder reports it is running.
                if (recorder == null || audioTimestamp == null || surfaceTexture == null) continue;
                if (!recorder.isRunning()) continue;
            } catch (NullPointerException e) {
                continue;
            }

            try {
                recorder.writeAudioFrame(audioBuffer, audioTimestamp.nanoTime);

                long audioStartNs = recorder.audioStartNs;
                if (audioStartNs > 0L) {
                    // Example: audioStartNs of 1,000,000,000 and a chunk time of 51,000,000,000 ns
                    // give (51e9 − 1e9) / 1e6 = 50000 ms, the point at which free users start the
                    // countdown.
                    long recordedMs = (audioTimestamp.nanoTime - audioStartNs) / 1000000L;
                    // free users get a countdown after 50 seconds
                    if (!TorteTor.isPremium() && recordedMs >= 50000L && !countdownShown) {
                        // countdownShown is set before startCountdown so the countdown starts once
                        // per recording; startRecording and stopRecording clear it again.
                        countdownShown = true;
                        startCountdown();
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    private void onLayoutClicked(View v) {
        menu.closeMenu();
        longClickRecordingButton(null);
    }

    /**
     * Body of the video-off render thread. It keeps requesting renders until renderLoopRunning is
     * cleared by stopCameraSession, releaseCameraAsync or tearDownRecording.
     */
    private void runRenderLoop() {
        lastFrameTime = 0L;
        renderLoopRunning = true;
        // request roughly 30 frames per second while the camera is off
        while (renderLoopRunning) {
            // A 33 ms gap between requests gives about 30 renders per second.
            if (System.currentTimeMillis() - lastFrameTime >= 33L) {
                lastFrameTime = System.currentTimeMillis();
                requestFrameRender();
            }
        }
    }

    private void onPrintClicked(View v) {
        menu.closeMenu();
        startActivity(new Intent(MainActivity.this, PrintNavigationController.class));
    }

    /**
     * The lens screen opens only on screens under 7 inches; larger devices get the TooBigForVR
     * message.
     */
    private void onLensClicked(View v) {
        if (TorteTor.getScreenInches() < 7.0F) {
            startActivity(new Intent(MainActivity.this, LensSplashActivity.class));
        } else {
            TorteTor.showMessage(this, "TooBigForVR");
        }
    }

    /**
     * With video off there is no camera session, so only the render loop is stopped. Otherwise the
     * session is closed here and the device is closed asynchronously.
     */
    private void stopCameraSession() {
        if (!this.videoOn) {
            renderLoopRunning = false;
            return;
        }
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        releaseCameraAsync();
    }

    private void onMerchClicked(View v) {
        menu.closeMenu();
        startActivity(new Intent(MainActivity.this, MerchActivity.class));
    }

    private void setFilterIndex(int filterIndex) {
        renderer.setFilterMode(filterIndex);
    }

    /**
     * hasShownLensAd is stored even when the screen is too big to show the ad, so the check runs
     * once per install.
     */
    private void showLensAdIfNeeded() {
        if (!restoreDisabled && TorteTor.getBoolean("hasLens", false) && !TorteTor.getBoolean("hasShownLensAd", false)) {
            if (TorteTor.getScreenInches() <= 7.0F) {
                startActivity(new Intent(MainActivity.this, LensSplashActivity.class));
            }
            TorteTor.putBoolean("hasShownLensAd", true);
        }
    }

    /**
     * Example bitrates: 1920x1080 or 1280x720 get 4 Mbps, 960x540 gets 2 Mbps, and widths below
     * 720 get 1 Mbps.
     */
    private void chooseBitrate() {
        if (recordSize.getWidth() >= 1280) {
            bitrate = 4_000_000;
        } else if (recordSize.getWidth() >= 720) {
            bitrate = 2_000_000;
        } else {
            bitrate = 1_000_000;
        }
    }

    /**
     * Runs on the GL thread. Landscape keeps the record size as is and portrait swaps it, so
     * 1280x720 becomes 720x1280. The fixed sizes per resolution are used only when recordSize has
     * not been chosen yet.
     */
    private void updateRendererSize() {
        renderer.filterMode = filterIndex;
        if (recordSize != null) {
            if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                renderer.recordWidth = recordSize.getWidth();
                renderer.recordHeight = recordSize.getHeight();
            } else {
                renderer.recordWidth = recordSize.getHeight();
                renderer.recordHeight = recordSize.getWidth();
            }
        } else {
            switch (resolution) {
                case LOW_540P:
                    if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        renderer.recordWidth = 960;
                        renderer.recordHeight = 540;
                    } else {
                        renderer.recordWidth = 540;
                        renderer.recordHeight = 960;
                    }
                    break;
                case HD_720P:
                    if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        renderer.recordWidth = 1280;
                        renderer.recordHeight = 720;
                    } else {
                        renderer.recordWidth = 720;
                        renderer.recordHeight = 1280;
                    }
                    break;
                case HD_1080P:
                    if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        renderer.recordWidth = 1920;
                        renderer.recordHeight = 1080;
                    } else {
                        renderer.recordWidth = 1080;
                        renderer.recordHeight = 1920;
                    }
                    break;
                default:
                    break;
            }
        }
        // The renderer is resumed before the filter is reapplied.
        renderer.resume();
        renderer.setFilterMode(filterIndex);

        // Posted to the UI thread because this method runs on the GL thread and the lens ad starts
        // an activity.
        runOnUiThread(() -> showLensAdIfNeeded());
    }

    // given camera's supported resolutions and area, find the smallest one of the same
    // aspect ratio that is at least as large as the requested area
    private Size chooseOutputSize(Size[] sizes, int width, int height, Size aspectRatio) {
        // Ratios are compared with exact float equality. In portrait, the camera width is compared
        // with the screen height and vice versa, since camera sizes are landscape. Example: a
        // 1080x2200 portrait screen with a 16:9 target puts 1920x1080 in notBigEnough (1920 <
        // 2200), so the largest 16:9 size is returned.
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        float targetRatio = ((float) aspectRatio.getWidth()) / aspectRatio.getHeight();
        if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            for (Size option : sizes) {
                if (((float) option.getWidth()) / option.getHeight() == targetRatio) {
                    if (option.getWidth() >= height && option.getHeight() >= width) {
                        bigEnough.add(option);
                    } else {
                        notBigEnough.add(option);
                    }
                }
            }
        } else {
            for (Size option : sizes) {
                if (((float) option.getWidth()) / option.getHeight() == targetRatio) {
                    if (option.getWidth() >= width && option.getHeight() >= height) {
                        bigEnough.add(option);
                    } else {
                        notBigEnough.add(option);
                    }
                }
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        }
        if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        }
        // No size shares the target aspect, so the first size offered is returned.
        return sizes[0];
    }

    /**
     * Called by seerView's sensor handling; a true alert plays the warning sound unless muted.
     */
    private void onSensorAlert(boolean alert) {
        if (alert) {
            playWarningSound();
        }
    }

    // pick the configured resolution, falling back to 720p, 540p or a 16:9 size
    private Size chooseBestResolution(Size[] choices) {
        // larger starts as the first size and is then overwritten by every 16:9 size, so it ends
        // as the last 16:9 size in the list, or the first size if none is 16:9.
        Size larger = null;
        if (choices == null) {
            return null;
        }
        // The stored label defaults to "720P"; the parsed value also becomes the resolution field,
        // which updateRendererSize reads.
        resolution = SettingsActivity.Resolution.fromLabel(TorteTor.getString("videoResolution", "720P"));
        Size defaultSize = null;
        Size selectedLowSize = null;
        Size largestLowSix = null;
        Size largeSize = null;
        for (Size size : choices) {
            if (larger == null) {
                larger = size;
            }
            if (size.getHeight() == 1080 && size.getWidth() == 1920) {
                largeSize = size;
            }
            if (size.getHeight() == 720 && size.getWidth() == 1280) {
                defaultSize = size;
            }
            if (size.getHeight() == 540 && size.getWidth() == 960) {
                selectedLowSize = size;
            }
            if (size.getHeight() == 480 && (largestLowSix == null || largestLowSix.getWidth() < size.getWidth())) {
                largestLowSix = size;
            }
            // Integer math: 1280x720 passes because 720*16/9 = 1280, while 854x480 fails because
            // 480*16/9 = 853.
            if (size.getWidth() == size.getHeight() * 16 / 9) {
                // The first 16:9 size below 720 lines becomes the low choice unless an exact
                // 960x540 was already seen; a later 960x540 still replaces it.
                if (selectedLowSize == null && size.getHeight() < 720) {
                    larger = size;
                    selectedLowSize = size;
                } else {
                    larger = size;
                }
            }
        }
        // Priority: the configured size if offered, then 1280x720, then the low size. Example:
        // [3840x2160, 1920x1080, 640x480] with 720P has neither 1280x720 nor a low size, and
        // larger ends at 1920x1080, which is returned.
        if (resolution == SettingsActivity.Resolution.HD_1080P && largeSize != null) {
            return largeSize;
        }
        if (resolution == SettingsActivity.Resolution.HD_720P && defaultSize != null) {
            return defaultSize;
        }
        if (resolution == SettingsActivity.Resolution.LOW_540P && selectedLowSize != null) {
            return selectedLowSize;
        }
        if (defaultSize != null) {
            return defaultSize;
        }
        if (selectedLowSize != null) {
            return selectedLowSize;
        }
        if (larger.getHeight() > 1080 && largeSize != null) {
            return largeSize;
        }
        return larger;
    }

    /**
     * Runs on the GL thread and needs previewSize, recordSize and currentCharacteristics, all set
     * by setupCamera before it queues this call.
     */
    private void configureRenderer() {
        renderer.setSurfaceSize(previewSize.getWidth(), previewSize.getHeight());
        renderer.setConfig(
                recordSize.getWidth(),
                recordSize.getHeight(),
                bitrate,
                getPreviewRotation(),
                computeImageRotation(),
                getDisplayRotation(),
                getSensorOrientation(),
                isFrontCamera());
    }

    /**
     * The close runs on its own executor because closeCameraDevice waits on cameraLock, which an
     * open in progress may still hold.
     */
    private void releaseCameraAsync() {
        renderLoopRunning = false;
        Executors.newSingleThreadExecutor().execute(() -> closeCameraDevice());
    }

    private void openCameraDevice(CameraManager manager) {
        try {
            // Waits at most 3.5 s for an earlier open or close to finish; the permit taken here is
            // released by cameraCallback, or below when openCamera refuses with a
            // SecurityException, which brings no callback.
            if (!cameraLock.tryAcquire(3500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            manager.openCamera(currentCameraId, cameraCallback, cameraHandler);
        } catch (SecurityException t) {
            cameraLock.release();
        } catch (NullPointerException e) {
            // Camera2 may fail on some devices
            e.printStackTrace();
            cameraFailed = true;
            cameraError = "Camera2 not supported";
            showCameraFailure();
        } catch (CameraAccessException e) {
            e.printStackTrace();
            cameraFailed = true;
            cameraError = "Camera not able to be accessed";
            hasCameraPermission = false;
            videoOn = false;
            seerView.setVideoOn(false);
            refreshUi();
            showCameraFailure();
        } catch (InterruptedException | RuntimeException e) {
            e.printStackTrace();
            cameraFailed = true;
            cameraError = "Camera device experienced fatal error";
            showCameraFailure();
        }
    }

    /**
     * Only a display rotated by 90 or 270 degrees gets a transform; otherwise the matrix stays
     * identity. ROTATION_90 (value 1) rotates by 90*(1-2) = -90 degrees and ROTATION_270 (value 3)
     * by 90, with scale = max(record/preview) along each axis.
     */
    private void updatePreviewMatrix() {
        int displayRotation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            displayRotation = getDisplay().getRotation();
        } else {
            displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        }

        previewMatrix = new Matrix();
        RectF viewRect = new RectF(0, 0, recordSize.getWidth(), recordSize.getHeight());
        RectF previewRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == displayRotation || Surface.ROTATION_270 == displayRotation) {
            previewRect.offset(centerX - previewRect.centerX(), centerY - previewRect.centerY());
            previewMatrix.setRectToRect(viewRect, previewRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) recordSize.getHeight() / previewSize.getHeight(),
                    (float) recordSize.getWidth() / previewSize.getWidth());
            previewMatrix.postScale(scale, scale, centerX, centerY);
            previewMatrix.postRotate(90 * (displayRotation - 2), centerX, centerY);
        }
    }

    private void releaseRenderer() {
        renderer.release();
    }

    /**
     * Restores the starting value of startCountdown, so an interrupted countdown begins from 10
     * next time.
     */
    private void resetCountdownLabel() {
        ((TextView) findViewById(R.id.countdownLabel)).setText("10");
    }

    /**
     * Passed by runCountdown as the stop callback when a free recording runs out of time.
     */
    private void showOutOfTimeDialog() {
        hideLoadingOverlay();
        warningTitle = TorteTor.translate(this, "OutOfTimeTitle");
        warningMessage = TorteTor.translate(this, "OutOfTimeDescription");
        showPurchasePopup(warningTitle, warningMessage);
    }

    /**
     * Delayed re-entry posted every minute by checkGlobalMessageDue; once the timers are reset
     * (firstIdleTime 0), the chain ends here.
     */
    private void checkGlobalMessageTimer() {
        if (firstIdleTime == 0L) return;
        checkGlobalMessageDue();
    }

    /**
     * Called by the settings observer whenever a system setting changes, to re-check volume and
     * input devices.
     */
    private void onVolumeChanged() {
        updateVolumeWarning();
        updateBluetoothState();
    }

    private void setGlobalMessageActive(boolean active) {
        this.globalMessageActive = active;
    }

    private void showEncoderErrorText() {
        ((TextView) findViewById(R.id.errorText)).setText(TorteTor.translate(this, "EncoderError"));
        refreshUi();
    }

    private void showSavingIndicator() {
        findViewById(R.id.recordButton).clearAnimation();
        findViewById(R.id.recordButton).setVisibility(View.GONE);
        findViewById(R.id.savingProgress).setVisibility(View.VISIBLE);
    }

    /**
     * Called by SurfaceHandler on the main thread. The texture must be stored before setupCamera,
     * which returns early without it; the session is then built on an executor.
     */
    void onSurfaceTextureReady(SurfaceTexture st) {
        surfaceTexture = st;
        previewSurface = new Surface(surfaceTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
        setupCamera();
        Executors.newSingleThreadScheduledExecutor().execute(() -> restartCameraPreview());
    }

    private void applyRecordingState() {
        renderer.setRecording(recording);
    }

    // show the mic indicator when an external or bluetooth input is connected
    private void updateBluetoothState() {
        // Any wired, Bluetooth, aux or USB input device counts as external and turns on the mic
        // indicator.
        AudioDeviceInfo[] audioDevices = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_INPUTS);
        boolean external = false;
        for (AudioDeviceInfo ai : audioDevices) {
            if (ai.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || ai.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || ai.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || ai.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || ai.getType() == AudioDeviceInfo.TYPE_AUX_LINE
                    || ai.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                external = true;
            }
        }
        boolean plugged = external;
        runOnUiThread(() -> setMicIndicator(plugged));
    }

    /**
     * The review request takes precedence; the in-app threshold only advances when no review flow
     * was started.
     */
    private void onVideoSaved() {
        showOverlayBanner(ContextCompat.getDrawable(this, R.drawable.icSaved), TorteTor.translate(this, "Saved"));
        incrementVideoCount();
        if (!requestReviewIfDue()) {
            scheduleNextInAppPrompt();
        }
    }

    private void applyTorchState() {
        renderer.setMirrored(torchOn);
    }

    /**
     * Played at 1% volume. prepare is wrapped separately so an error there, for instance on an
     * already prepared player, does not stop start from being tried.
     */
    private void playShutterSound() {
        if (shutterPlayer == null) return;
        shutterPlayer.setVolume(0.01f, 0.01f);
        try {
            if (!shutterPlayer.isPlaying()) {
                try {
                    shutterPlayer.prepare();
                } catch (Exception e) {
                }
                shutterPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread through refreshUi. The error panel replaces all controls when the
     * camera failed, unless the tutorial was just launched. Among the known errors, only "No
     * permission granted" keeps the permissions button visible.
     */
    private void updateControlVisibility() {
        //while switching cameras the state is in flux, ignore this request
        if (cameraSwitching) {
            return;
        }

        updateBluetoothState();

        if (hasPermissions) {
            ((Button) findViewById(R.id.permissionsButton)).setText(TorteTor.translate(this, "action_settings"));
        } else {
            ((Button) findViewById(R.id.permissionsButton)).setText(TorteTor.translate(this, "RequestPermissions"));
        }

        if (cameraFailed && !tutorialShown) {
            findViewById(R.id.recordButton).setVisibility(View.GONE);
            findViewById(R.id.switchCameraButton).setVisibility(View.GONE);
            findViewById(R.id.idleControls).setVisibility(View.GONE);
            findViewById(R.id.topBar).setVisibility(View.GONE);
            findViewById(R.id.logoButton).setVisibility(View.GONE);
            findViewById(R.id.controlsLayout).setVisibility(View.GONE);
            findViewById(R.id.overlayLayout).setVisibility(View.GONE);
            findViewById(R.id.countdownLabel).setVisibility(View.GONE);
            findViewById(R.id.errorLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.permissionsButton).setVisibility(View.VISIBLE);
            findViewById(R.id.menu).setVisibility(View.GONE);
            if (cameraError.equals("Camera device experienced fatal error")) {
                ((TextView) findViewById(R.id.errorText)).setText(TorteTor.translate(this, "CameraErrorDevice"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else if (cameraError.equals("Camera2 not supported")) {
                ((TextView) findViewById(R.id.errorText)).setText(TorteTor.translate(this, "CameraErrorCamera2"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else if (cameraError.equals("Camera not able to be accessed")) {
                ((TextView) findViewById(R.id.errorText)).setText(TorteTor.translate(this, "CameraErrorAccess"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else if (cameraError.equals("Camera is disabled")) {
                ((TextView) findViewById(R.id.errorText)).setText(TorteTor.translate(this, "CameraErrorDisabled"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else if (cameraError.equals("Camera does not support appropriate resolution")) {
                ((TextView) findViewById(R.id.errorText)).setText(TorteTor.translate(this, "CameraErrorResolution"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else if (cameraError.equals("No camera detected")) {
                ((TextView) findViewById(R.id.errorText)).setText(TorteTor.translate(this, "CameraErrorNoCams"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else if (cameraError.equals("Camera server experienced fatal error")) {
                ((TextView) findViewById(R.id.errorText)).setText(TorteTor.translate(this, "CameraErrorService"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else if (cameraError.equals("No permission granted")) {
                ((TextView) findViewById(R.id.errorText)).setText(TorteTor.translate(this, "NoCameraErrorPermissions"));
            } else if (cameraError.equals("Encoder error")) {
                ((TextView) findViewById(R.id.errorText)).setText(TorteTor.translate(this, "CameraErrorEncoder"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else if (cameraError.equals("External storage could not be accessed")) {
                ((TextView) findViewById(R.id.errorText)).setText(TorteTor.translate(this, "ErrorStorageDevice"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else {
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            }
            return;
        }

        findViewById(R.id.recordButton).setVisibility(View.VISIBLE);
        findViewById(R.id.switchCameraButton).setVisibility(View.VISIBLE);
        findViewById(R.id.idleControls).setVisibility(View.VISIBLE);
        findViewById(R.id.topBar).setVisibility(View.VISIBLE);
        findViewById(R.id.logoButton).setVisibility(View.VISIBLE);
        findViewById(R.id.controlsLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.overlayLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.errorLayout).setVisibility(View.GONE);
        // In landscape with video on, the controls column is 300 dp wide (e.g. density 2.75 gives
        // 825 px); with video off it fills the width.
        if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            if (!videoOn) {
                ViewGroup.LayoutParams params = findViewById(R.id.controlsLayout).getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                findViewById(R.id.controlsLayout).setLayoutParams(params);
                seerView.requestLayout();
            } else {
                ViewGroup.LayoutParams params = findViewById(R.id.controlsLayout).getLayoutParams();
                params.width = (int) (getResources().getDisplayMetrics().density * 300.0F);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                findViewById(R.id.controlsLayout).setLayoutParams(params);
            }
        }

        findViewById(R.id.countdownLabel).setVisibility(countdownShown ? View.VISIBLE : View.GONE);

        if (recording) {
            findViewById(R.id.recordButton).setBackground(ContextCompat.getDrawable(this, R.drawable.recordButtonRecording));
            findViewById(R.id.idleControls).setVisibility(View.GONE);
            if (TorteTor.getBoolean("isDebuggingVideoIssue", false)) {
                findViewById(R.id.recordButton).setBackground(ContextCompat.getDrawable(this, R.drawable.recordButtonDebug));
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                findViewById(R.id.recordButton).setBackground(ContextCompat.getDrawable(this, R.drawable.recordButtonDefault));
            } else {
                // The stored videoLayout name selects the portrait button style; the default
                // "DEFAULT" uses the plain style.
                switch (VideoLayout.valueOf(TorteTor.getString("videoLayout", "DEFAULT"))) {
                    case DEFAULT:
                        findViewById(R.id.recordButton).setBackground(ContextCompat.getDrawable(this, R.drawable.recordButtonDefault));
                        break;
                    case TIKTOK:
                        findViewById(R.id.recordButton).setBackground(ContextCompat.getDrawable(this, R.drawable.recordButtonTiktok));
                        break;
                    case INSTA_REELS:
                        findViewById(R.id.recordButton).setBackground(ContextCompat.getDrawable(this, R.drawable.recordButtonReels));
                        break;
                    default:
                        break;
                }
            }
            findViewById(R.id.idleControls).setVisibility(View.VISIBLE);
            findViewById(R.id.switchCameraButton).setVisibility(View.VISIBLE);
        }

        // Checked after the recording and idle styles, so the locked style wins whenever a warning
        // is pending.
        if (recordingWarningShown) {
            findViewById(R.id.recordButton).setBackground(ContextCompat.getDrawable(this, R.drawable.recordButtonLocked));
        }

        findViewById(R.id.logoButton).setAlpha(previewFullSize ? 1.0F : 0.3F);

        findViewById(R.id.videoOffView).setVisibility(videoOn ? View.GONE : View.VISIBLE);

        if (!videoOn && getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.logoButton).setVisibility(View.GONE);
        }

        // The switch button needs both a front and a back camera and video turned on.
        if (cameraCount < 2) {
            findViewById(R.id.switchCameraButton).setVisibility(View.GONE);
        } else if (!videoOn) {
            findViewById(R.id.switchCameraButton).setVisibility(View.GONE);
        } else {
            findViewById(R.id.switchCameraButton).setVisibility(View.VISIBLE);
        }
    }

    private void setMicIndicator(boolean plugged) {
        try {
            findViewById(R.id.micIndicator).setVisibility(plugged ? View.VISIBLE : View.GONE);
        } catch (Exception e) {

        }
    }

    /**
     * Needs currentCharacteristics to be set, which setupCamera ensures before configureRenderer
     * or applyRotation call this.
     */
    public boolean isFrontCamera() {
        return currentCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
    }

    /**
     * The inbox counter is reset before the notifications tab opens, so the overlay card
     * disappears on return.
     */
    public void openNotifications() {
        fetchNotifications();
        TorteTor.setCounter("inbox", 0);
        Intent intent = new Intent(MainActivity.this, BottomNavigationActivity.class);
        intent.putExtra("notifications", true);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Stored values with their defaults: the review prompt at 10 videos, the in-app prompt at 12,
     * and sensor debugging off.
     */
    void loadSettings() {
        hasCustomLogo = TorteTor.getBoolean("hasCustomizableLogo", false, this);
        totalVideos = TorteTor.getInt("totalVideos", 0, this);
        reviewDisabled = TorteTor.getBoolean("stopAskingForReview", false, this);
        nextReviewAt = TorteTor.getInt("nextVideoAskForReview", 10, this);
        nextInAppAt = TorteTor.getInt("nextVideoAskForInApp", 12, this);
        debugSensors = TorteTor.getBoolean("debuggingDicSensors", false, this);
    }

    /**
     * The shutter sound is loaded off the UI thread; until it is ready, warning sounds are
     * silently skipped.
     */
    public void scheduleShutterSoundLoad() {
        Executors.newSingleThreadScheduledExecutor().execute(() -> createShutterSound());
    }

    public void requestFrameRender() {
        if (glView != null) {
            try {
                glView.requestRender();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Nulling the field is what ends runAudioCaptureLoop.
     */
    public void stopAudioRecording() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord = null;
        }
    }

    /**
     * Both sensors are checked because registerSensors registers whichever one exists.
     */
    public void unregisterSensors() {
        if (hasPrimarySensor && primarySensor != null && sensorManager != null) {
            try {
                sensorManager.unregisterListener(this, primarySensor);
            } catch (Exception e) {
            }
        }
        if (hasSecondarySensor && secondarySensor != null && sensorManager != null) {
            try {
                sensorManager.unregisterListener(this, secondarySensor);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Run directly from onPause, or after a stop when onPause interrupts a recording. It closes
     * the camera, sensors, renderer, GL view, audio and settings observer, and disables the
     * still-there and idle checks.
     */
    public void tearDownRecording() {
        stopCameraSession();
        unregisterSensors();
        releaseRendererResources();

        if (glView != null) {
            glView.onPause();
        }

        stopAudioRecording();

        unregisterSettingsObserver();
        stillThereEnabled = false;
        resetSessionTimers();

        //break render thread
        renderLoopRunning = false;
    }

    /**
     * Clearing firstIdleTime also ends the checkGlobalMessageTimer chain.
     */
    public void resetSessionTimers() {
        firstIdleTime = 0L;
        lastGlobalCheck = 0L;
    }

    public void releaseRendererResources() {
        if (this.glView == null) return;
        glView.queueEvent(this::releaseRenderer);
    }

    public void unregisterSettingsObserver() {
        if (settingsObserver != null) {
            this.getContentResolver().unregisterContentObserver(settingsObserver);
            settingsObserver = null;
        }
    }

    /**
     * clickToggleRecording sets recording to true before calling this, which runAudioCaptureLoop
     * needs, since it exits when recording is false on entry. The AudioRecord is started before
     * its reading thread.
     */
    public void startRecording() {
        hideTip();
        startAudioRecord();
        startAudioThread();
        if (!videoOn) {
            startRenderThread();
        }
        String fileDirectory = TorteTor.getVideoDirectory(this);
        menu.setRecording(true);
        // The encoder state, audio timestamp and countdown are reset, so a new recording never
        // inherits the previous one's start time or warning.
        recorder.resetState();
        audioTimestamp = new AudioTimestamp();
        countdownShown = false;
        findViewById(R.id.countdownLabel).setVisibility(View.GONE);
        recorder.setEffectsEnabled(videoOn);
        recorder.setMirrored(torchOn);
        recorder.setFilterMode(filterIndex);
        // The directory is resolved on the calling thread, then applied on the GL thread together
        // with the recording flag.
        glView.queueEvent(() -> applyRecordingSettings(fileDirectory));
        runOnUiThread(this::refreshUi);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.pulse);
        animation.setFillAfter(true);
        findViewById(R.id.recordButton).startAnimation(animation);
    }

    /**
     * Example: totalVideos 12 with nextInAppAt 12 moves the threshold to 20 and stores it; below
     * the threshold nothing changes.
     */
    void scheduleNextInAppPrompt() {
        int total = this.totalVideos;
        if (total < nextInAppAt) {
            return;
        }
        total += 8;
        nextInAppAt = total;
        TorteTor.putInt("nextVideoAskForInApp", total);
    }

    /**
     * Each tick lowers the label by one, one second apart, while recording: 9, 8, ... 0. The tick
     * after 0 stops the recording with showOutOfTimeDialog, about 11 s after startCountdown. If
     * recording has already stopped, the label goes back to "10" and the chain ends.
     */
    void runCountdown() {
        TextView countdownLabel = findViewById(R.id.countdownLabel);
        if (countdownLabel == null) {
            return;
        }
        if (countdownLabel.getText().equals("")) {
            return;
        }
        int remaining = Integer.parseInt((String) countdownLabel.getText()) - 1;
        if (remaining >= 0) {
            runOnUiThread(() -> countdownLabel.setText("" + remaining));
            if (recording) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runCountdown();
                    }
                }, 1000L);
            } else {
                runOnUiThread(() -> resetCountdownLabel());
            }
        } else if (recording) {
            runOnUiThread(() -> countdownLabel.setVisibility(View.GONE));
            recording = false;
            stopRecording(this::showOutOfTimeDialog);
        }
    }

    /**
     * Example: totalVideos 10 with nextReviewAt 10 moves the threshold to 20 and asks once. Later
     * thresholds still advance, but after the first request this returns false, and debug mode or
     * a completed review skip it entirely.
     */
    boolean requestReviewIfDue() {
        if (debugMode) {
            return false;
        }
        if (reviewDisabled) {
            return false;
        }
        int total = this.totalVideos;
        if (total >= nextReviewAt) {
            total += 10;
            nextReviewAt = total;
            TorteTor.putInt("nextVideoAskForReview", total);
            if (!reviewRequested) {
                reviewRequested = true;
                ReviewManager manager = ReviewManagerFactory.create(this);
                manager.requestReviewFlow().addOnCompleteListener(task -> onReviewFlowRequested(manager, this, task));
                return true;
            }
        }
        return false;
    }

    /**
     * The field is read into a local first; the callback runs and the field is cleared afterwards.
     */
    public void runPendingCallback() {
        OnCompleteCallback callback = this.pendingCallback;
        if (callback != null) {
            callback.onComplete();
            this.pendingCallback = null;
        }
    }

    /**
     * Only one sensor is registered: the magnetometer when present, otherwise the accelerometer.
     */
    public void registerSensors() {
        if (hasPrimarySensor) {
            sensorManager.registerListener(this, primarySensor, SensorManager.SENSOR_DELAY_UI);
        } else if (hasSecondarySensor) {
            sensorManager.registerListener(this, secondarySensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Recomputed on each refreshUi. Missing audio permission locks the button without a message.
     * Premium and video-debug users get no purchase warning. Free users are warned for filters
     * above 1, or when videoCount is from 10 to 13 inclusive, e.g. 12 warns and 14 does not.
     */
    void updateRecordingWarningState() {
        recordingWarningShown = false;
        warningTitle = "";
        warningMessage = "";

        if (!hasAudioPermission) {
            recordingWarningShown = true;
            return;
        }

        if (TorteTor.isPremium()) return;

        if (TorteTor.getBoolean("isDebuggingVideoIssue", false)) return;

        if (this.filterIndex > 1) {
            warningTitle = TorteTor.translate(this, "FilterNotAvailableTitle");
            warningMessage = TorteTor.translate(this, "FilterNotAvailableDescription");
            recordingWarningShown = true;
            return;
        }

        if (videoCount >= 10 && videoCount <= 13) {
            warningTitle = TorteTor.translate(this, "TooManyVideosTitle");
            warningMessage = TorteTor.translate(this, "TooManyVideosDescription");
            recordingWarningShown = true;
        }
    }

    // after five idle minutes free users get an upgrade message, checked once a minute
    public void checkGlobalMessageDue() {
        // Checks are at least 60 s apart. Premium, the still-there check being off, or recording
        // reset the idle stretch. After 300000 ms of idle time, the upgrade message is stored and
        // the chain ends; otherwise a re-check is posted one minute later.
        if (System.currentTimeMillis() - lastGlobalCheck < 60000L) return;
        lastGlobalCheck = System.currentTimeMillis();

        if (TorteTor.isPremium()) {
            resetSessionTimers();
            return;
        }

        if (!stillThereEnabled) {
            resetSessionTimers();
            return;
        }

        if (recording) {
            resetSessionTimers();
            return;
        }

        if (firstIdleTime == 0L) {
            firstIdleTime = System.currentTimeMillis();
        }

        if (System.currentTimeMillis() - firstIdleTime >= 300000L) {
            resetSessionTimers();
            // nextInt(4) gives 0 to 3; 0 to 2 choose their own text and 3 falls to the last
            // branch.
            int randomNumber = new Random().nextInt(4);
            TorteTor.putBoolean("hasGlobalMessage", true);
            TorteTor.putString("globalIcon", "gift");
            TorteTor.putString("globalAction", TorteTor.translate(this, "UpgradeToPremium"));
            TorteTor.putString("globalTapAction", "upgrade");

            if (randomNumber == 0) {
                TorteTor.putString("globalMessage", TorteTor.translate(this, "RecordLongerVideos"));
            } else if (randomNumber == 1) {
                TorteTor.putString("globalMessage", TorteTor.translate(this, "SeerPremium1"));
            } else if (randomNumber == 2) {
                TorteTor.putString("globalMessage", TorteTor.translate(this, "SeerPremium2"));
            } else {
                TorteTor.putString("globalMessage", TorteTor.translate(this, "SeerPremium3"));
            }

            runOnUiThread(this::refreshOverlays);
            globalMessageDue.set(true);
            resetSessionTimers();
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> checkGlobalMessageTimer(), 60000L);
    }

    /**
     * The watch_video event is logged on every tap, before the recording check. A custom logo
     * toggles previewFullSize and the recorder's drawing; otherwise the about screen opens.
     */
    public void clickLogoButton(View v) {
        TorteTor.logEvent("watch_video", "TEST VIDEO", "012345", null);
        if (recording) return;
        if (hasCustomLogo) {
            previewFullSize = !previewFullSize;
            recorder.setDrawEnabled(previewFullSize);
            refreshUi();
        } else {
            launchSplash(v);
        }
    }

    public void clickToggleLibrary(View v) {
        if (recording) return;

        if (moreMenuOpen) {
            moreButtonTapped(null);
        }

        startActivity(new Intent(MainActivity.this, BottomNavigationActivity.class));
        this.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Limits and warnings are refreshed only before a start. A pending warning wins over the tap:
     * missing audio permission opens the permissions screen and any other warning shows the
     * purchase popup. Taps within 1000 ms of the last accepted one are ignored, e.g. taps at t and
     * t+800 ms count once.
     */
    public void clickToggleRecording(View v) {
        if (!recording) {
            TorteTor.getInstance().refreshLimits();
            updateRecordingWarningState();
        }

        if (cameraSwitching) return;

        if (moreMenuOpen) {
            moreButtonTapped(null);
        }

        if (recordingWarningShown) {
            if (!hasAudioPermission) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(MainActivity.this, PermissionsActivity.class);
                        MainActivity.this.startActivity(i);
                    }
                });
                return;
            }
            showPurchasePopup(warningTitle, warningMessage);
            return;
        }

        //debounce double taps
        if (System.currentTimeMillis() - lastRecordTap < 1000L) return;

        boolean wasRecording = recording;
        // The flag flips before startRecording so the audio thread sees recording as true when it
        // starts.
        recording = !wasRecording;
        if (!wasRecording) {
            lastRecordTap = System.currentTimeMillis();
            startRecording();
            refreshOverlays();
        } else {
            lastRecordTap = System.currentTimeMillis();
            tipShown = false;
            stopRecording(null);
            refreshOverlays();
        }
    }

    /**
     * stopCameraSession runs with the old videoOn: turning video off closes the camera, while
     * turning it on stops the render loop. setupCamera then opens a device only when video is now
     * on.
     */
    public void clickToggleVideo(View v) {
        stopCameraSession();

        this.videoOn = !this.videoOn;
        this.seerView.setVideoOn(this.videoOn);

        glView.queueEvent(this::applyVideoOnToRenderer);
        recorder.setEffectsEnabled(videoOn);
        TorteTor.putBoolean("videoOn", this.videoOn);

        this.setupCamera();
        if (!videoOn) {
            startRenderThread();
        }

        runOnUiThread(this::refreshUi);
    }

    /**
     * Example: a maximum of 15 and a current level of 5 gives 5 < 6, so the warning is low; a
     * level of 6 clears it. The UI refreshes only when the low state changes.
     */
    public void updateVolumeWarning() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean wasShowing = this.volumeLow;
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.volumeLow = currentVolume < maxVolume * 0.4;
        if (wasShowing != this.volumeLow) {
            runOnUiThread(() -> refreshUiState());
        }
    }

    /**
     * Watches every system setting, including descendants, on the main looper; tearDownRecording
     * unregisters it.
     */
    public void registerSettingsObserver() {
        settingsObserver = new SettingsObserver(new Handler(Looper.getMainLooper()), () -> onVolumeChanged());
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
    }

    // prefer a magnetometer, otherwise fall back to an accelerometer
    public void initSensors() {
        SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager = manager;
        if (manager != null) {
            // Uncalibrated variants are tried when the calibrated sensor is missing, and the
            // accelerometer is only looked up when no magnetometer exists.
            if ((primarySensor = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)) != null) {
                hasPrimarySensor = true;
            } else {
                hasPrimarySensor = (primarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)) != null;
            }
            if (!hasPrimarySensor) {
                if ((secondarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) != null) {
                    hasSecondarySensor = true;
                } else {
                    hasSecondarySensor = (secondarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED)) != null;
                }
            }
        } else {
            hasPrimarySensor = false;
            hasSecondarySensor = false;
        }
    }

    /**
     * Posts to the UI thread only when the value differs from globalMessageActive.
     */
    public void setDataLimitWarning(boolean isOverLimit) {
        if (this.globalMessageActive == isOverLimit) return;

        runOnUiThread(() -> setGlobalMessageActive(isOverLimit));
    }

    public void fixVolume(View v) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        this.volumeLow = false;
        showOverlayBanner(ContextCompat.getDrawable(this, R.drawable.icMaxVolume), "Max Volume");
    }

    /**
     * Returns true when the disclaimer has not been accepted yet, after opening it; onResume stops
     * there.
     */
    public boolean checkDisclaimerAccepted() {
        boolean accepted = TorteTor.getBoolean("disclaimerAccepted", false);
        if (!accepted) {
            startActivity(new Intent(MainActivity.this, DisclaimerActivity.class));
        }
        return !accepted;
    }

    /**
     * Marks the camera failed with the given reason and shows the encoder error text in the error
     * panel.
     */
    public void setCameraError(String error) {
        cameraFailed = true;
        cameraError = error;
        runOnUiThread(() -> showEncoderErrorText());
    }

    /**
     * The banner stays fully visible for 1000 ms, fades over 300 ms and is then hidden.
     * clearAnimation first cancels a running fade so a new banner replaces the old one.
     */
    public void showOverlayBanner(Drawable drawable, String title) {
        View container = findViewById(R.id.bannerContainer);
        if (container == null) return;
        Animation fade = new AlphaAnimation(1.0f, 0.0f);
        fade.setDuration(300L);
        fade.setStartOffset(1000L);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                container.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        container.clearAnimation();
        ImageView bannerImage = container.findViewById(R.id.bannerImage);
        TextView bannerText = container.findViewById(R.id.bannerText);
        if (bannerImage != null) {
            bannerImage.setImageDrawable(drawable);
        }
        if (bannerText != null) {
            bannerText.setText(title);
        }
        container.setVisibility(View.VISIBLE);
        container.setAlpha(1.0f);
        container.startAnimation(fade);
    }

    /**
     * Clearing the stored message and then calling checkGlobalMessageDue restarts the idle timing
     * for the next upgrade message.
     */
    public void clearGlobalMessage() {
        TorteTor.putBoolean("hasGlobalMessage", false);
        TorteTor.putString("globalTapAction", "");
        TorteTor.putString("globalIcon", "");
        TorteTor.putString("globalImageURL", "");
        TorteTor.putString("globalAction", "");
        TorteTor.putString("globalMessage", "");
        refreshOverlays();
        refreshUi();
        checkGlobalMessageDue();
    }

    /**
     * The texts are stored even when the card is not shown, so onDataWarningTapped compares
     * against the latest message. The suppression only blocks premium users; for free users,
     * onSensorChanged clears it on each event.
     */
    public void showDataWarning(String titleKey, String messageKey) {
        dataWarningTitle = TorteTor.translate(this, titleKey);
        dataWarningMessage = TorteTor.translate(this, messageKey);
        if (recording) return;
        if (inAppSuppressed && TorteTor.isPremium()) return;
        if (inAppShown) return;
        inAppShown = true;
        runOnUiThread(this::refreshOverlays);
    }

    public void suppressInAppMessage() {
        inAppSuppressed = true;
        inAppShown = false;
        runOnUiThread(this::refreshOverlays);
    }

    public void showSavingState() {
        hidePreviewControls();
        runOnUiThread(() -> showSavingIndicator());
    }

    /**
     * The cached first page is invalidated before it is requested again.
     */
    public void fetchNotifications() {
        TorteTor.getInstance().requestCache.invalidate("/me/notifications/page/0");
        TorteTor.apiGet("/me/notifications/page/0", null, true, this, (url, error, result) -> onNotificationsLoaded(url, error, result));
        TorteTor.setCounter("inbox", 0);
        refreshOverlays();
        refreshUi();
    }

    /**
     * Sets the failure flag before the UI refresh so updateControlVisibility shows the error
     * panel.
     */
    public void showCameraFailure() {
        cameraFailed = true;
        runOnUiThread(this::refreshUi);
    }

    public void launchSplash(View v) {
        if (moreMenuOpen) {
            moreButtonTapped(null);
        }
        startActivity(new Intent(MainActivity.this, AboutActivity.class));
    }

    public void longClickRecordingButton(View v) {
        startActivity(new Intent(this, VideoLayoutActivityOriginal.class));
    }

    /**
     * The stored tap action is matched as exact words first, then by prefixes found with contains.
     * For example, "youtube:abc" opens vnd.youtube:abc with a web fallback, and "sku:pack1" is
     * uppercased before "SKU:" is removed, giving "PACK1". The message is cleared after any
     * action.
     */
    public void onGlobalMessageTapped() {
        if (TorteTor.getString("globalTapAction", "").equalsIgnoreCase("settings")) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        } else if (TorteTor.getString("globalTapAction", "").equalsIgnoreCase("upgrade")) {
            showPurchasePopup(TorteTor.translate(this, "Premium Features"), TorteTor.translate(this, "PremiumFeaturesDescription"));
        } else if (TorteTor.getString("globalTapAction", "").equalsIgnoreCase("layout")) {
            longClickRecordingButton(null);
        } else if (TorteTor.getString("globalTapAction", "").equalsIgnoreCase("language")) {
            menu.closeMenu();
            startActivityForResult(new Intent(MainActivity.this, LanguageActivity.class), 3);
        } else if (TorteTor.getString("globalTapAction", "").equalsIgnoreCase("youtube")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/examplechannel?sub_confirmation=1")));
        } else if (TorteTor.getString("globalTapAction", "").toLowerCase().contains("youtube:")) {
            String videoId = TorteTor.getString("globalTapAction", "").replace("youtube:", "");
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
            try {
                startActivity(appIntent);
            } catch (ActivityNotFoundException ex) {
                startActivity(webIntent);
            }
        } else if (TorteTor.getString("globalTapAction", "").toLowerCase().contains("app:")) {
            String packageName = TorteTor.getString("globalTapAction", "").replace("app:", "");
            try {
                // When the package has no launch intent the call fails, and the catch opens the
                // installer screen for it.
                startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
            } catch (Exception e) {
                //Prompt to install
                Intent intent = new Intent(MainActivity.this, AppInstallerActivity.class);
                intent.putExtra("app", packageName);
                startActivity(intent);
            }
        } else if (TorteTor.getString("globalTapAction", "").toLowerCase().contains("link:") || TorteTor.getString("globalTapAction", "").toLowerCase().contains("url:")) {
            try {
                String url = TorteTor.getString("globalTapAction", "").replace("link:", "").replace("url:", "");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {

            }
        } else if (TorteTor.getString("globalTapAction", "").equalsIgnoreCase("map")) {
            Intent launchMap = new Intent(MainActivity.this, BottomNavigationActivity.class);
            launchMap.putExtra("launchMap", true);
            startActivity(launchMap);
        } else if (TorteTor.getString("globalTapAction", "").toLowerCase().contains("sku:")) {
            String sku = TorteTor.getString("globalTapAction", "").toUpperCase().replace("SKU:", "");
            Intent intent = new Intent(MainActivity.this, ShopifyPurchaseActivity.class);
            intent.putExtra("sku", sku);
            startActivity(intent);
        }
        clearGlobalMessage();
    }

    /**
     * The thread exits on entry unless recording is already true.
     */
    public void startAudioThread() {
        audioThread = new Thread(this::runAudioCaptureLoop);
        audioThread.start();
    }

    public void moreButtonTapped(View v) {
        if (moreMenuOpen) {
            dismissMoreMenu();
            return;
        }
        moreMenuOpen = true;
        refreshUi();
    }

    /**
     * Converts the display's Surface rotation constant to degrees for the renderer and
     * image-rotation math.
     */
    public int getDisplayRotation() {
        int displayOrientation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            displayOrientation = getDisplay().getRotation();
        } else {
            displayOrientation = getWindowManager().getDefaultDisplay().getRotation();
        }
        switch (displayOrientation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Skips starting a second thread when a loop is already marked as running.
     */
    public void startRenderThread() {
        if (renderLoopRunning) {
            return;
        }
        renderThread = new Thread(this::runRenderLoop);
        renderThread.start();
    }

    public int getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Premium users get no countdown. The label starts at "10" and the first tick runs after 1000
     * ms.
     */
    void startCountdown() {
        TorteTor.getInstance().refreshLimits();
        if (TorteTor.isPremium()) return;
        TextView countdownLabel = findViewById(R.id.countdownLabel);
        runOnUiThread(() -> {
            if (countdownLabel != null) {
                countdownLabel.setText("10");
                countdownLabel.setVisibility(View.VISIBLE);
            }
        });
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runCountdown();
            }
        }, 1000L);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Back first closes the menu, then stops a recording, and only otherwise finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (moreMenuOpen) {
            moreButtonTapped(null);
            return;
        }
        if (recording) {
            clickToggleRecording(null);
            return;
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (cameraSwitching) {
            return;
        }
        refreshUi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Billing, colours and the screenshot policy are set before the layout is inflated.
        super.onCreate(savedInstanceState);
        debugMode = false;

        TorteTor.setPrimaryResource(R.color.primary);
        TorteTor.setAdUnits("ca-app-pub-0000000000000000/0000000001", "ca-app-pub-0000000000000000/0000000002");
        PurchaseInit.init(this);
        BillingManager.setProducts("seer_subscription", "seer_bundle_subscription", null, null, null, null, null, null);
        TorteTor.setSecondaryResource(R.color.secondary);

        if (getWindow() != null) {
            getWindow().setNavigationBarColor(getColor(R.color.navigationBar));
        }

        videoOn = TorteTor.getBoolean("videoOn", true, this);

        //block screenshots for free users
        if (!TorteTor.isPremium()) {
            Window window = getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        }

        setContentView(R.layout.activityMain);

        seerView = findViewById(R.id.seerView);
        if (seerView == null) {
            // seerView is required because it receives the GL semaphore, the recorder delegate and
            // the tap handler below.
            throw new RuntimeException("Seer view not found");
        }
        seerView.setGlSemaphore(cameraSemaphore);
        seerView.setDelegate(recorder);

        seerView.setOnClickListener(this::openGallery);
        findViewById(R.id.menuButton).setOnClickListener(this::onMenuButtonClicked);

        ArrayList<GTMenu.MenuItem> menuItems = new ArrayList<>();

        menu = findViewById(R.id.menu);

        // Menu order sets the indices used by toggleItem: 0 camera, 1 mute, 2 flash. New items
        // must go after these three.
        menuItems.add(
                new GTMenu.MenuItem(
                        TorteTor.translate(this, "Camera On/Off"),
                        R.id.cameraToggleItem,
                        R.drawable.icCamera,
                        R.drawable.icCameraSelected,
                        false,
                        false,
                        false,
                        TorteTor.getBoolean("videoOn", true, this),
                        this::onCameraToggleClicked
                )
        );

        this.muted = TorteTor.getBoolean("mute", false);

        menuItems.add(
                new GTMenu.MenuItem(
                        TorteTor.translate(this, "Mute / UnMute"),
                        R.id.muteItem,
                        R.drawable.icMute,
                        R.drawable.icMuteSelected,
                        false,
                        true,
                        false,
                        muted,
                        this::toggleMuteClicked
                )
        );

        menuItems.add(
                new GTMenu.MenuItem(
                        TorteTor.translate(this, "Flash on/off"),
                        R.id.flashItem,
                        R.drawable.icFlash,
                        R.drawable.icFlashSelected,
                        false,
                        true,
                        true,
                        false,
                        this::onFlashClicked
                )
        );

        menuItems.add(
                new GTMenu.MenuItem(
                        TorteTor.translate(this, "Gallery"),
                        R.id.galleryItem,
                        R.drawable.icGallery,
                        R.drawable.icGallery,
                        false,
                        false,
                        false,
                        false,
                        this::onGalleryClicked
                )
        );

        menuItems.add(
                new GTMenu.MenuItem(
                        TorteTor.translate(this, "Change Video Layout"),
                        R.id.layoutItem,
                        R.drawable.icLayout,
                        R.drawable.icLayout,
                        false,
                        false,
                        false,
                        true,
                        this::onLayoutClicked
                )
        );

        // The print item is added only when the seerPrinting flag is set; it sits after the first
        // three items, so their indices do not change.
        if (TorteTor.getSharedBoolean("seerPrinting", false)) {
            menuItems.add(
                    new GTMenu.MenuItem(
                            TorteTor.translate(this, "PrintYourArt"),
                            R.id.printItem,
                            R.drawable.icPrint,
                            R.drawable.icPrint,
                            false,
                            false,
                            false,
                            true,
                            this::onPrintClicked
                    )
            );
        }

        menuItems.add(
                new GTMenu.MenuItem(
                        TorteTor.translate(this, "TorteTor Lens"),
                        R.id.lensItem,
                        R.drawable.icLens,
                        R.drawable.icLens,
                        false,
                        false,
                        false,
                        true,
                        this::onLensClicked
                )
        );

        menuItems.add(
                new GTMenu.MenuItem(
                        TorteTor.translate(this, "Merch Store"),
                        R.id.merchItem,
                        R.drawable.icMerch,
                        R.drawable.icMerch,
                        true,
                        false,
                        false,
                        true,
                        this::onMerchClicked
                )
        );

        menuItems.add(
                new GTMenu.MenuItem(
                        TorteTor.translate(this, "action_settings"),
                        R.id.settingsItem,
                        R.drawable.icSettings,
                        R.drawable.icSettings,
                        true,
                        false,
                        false,
                        true,
                        this::openSettings
                )
        );

        menuItems.add(
                new GTMenu.MenuItem(
                        TorteTor.translate(this, "About"),
                        R.id.aboutItem,
                        R.drawable.icAbout,
                        R.drawable.icAbout,
                        true,
                        false,
                        false,
                        true,
                        this::openAbout
                )
        );

        menu.setMenuButtons(menuItems);

        Button recordButton = findViewById(R.id.recordButton);
        if (recordButton != null) {
            recordButton.setOnLongClickListener(this::onRecordLongClick);
        }

        if (savedInstanceState != null) {
            // The saved camera id is kept for setupCamera; the saved skin index is overwritten to
            // 0 a few lines below.
            currentCameraId = savedInstanceState.getString("CAMERA_ID");
            skinIndex = savedInstanceState.getInt("STATE_CURRENT_SKIN");
        }

        TorteTor.putInt("currentSkin", 1);
        skinIndex = 0;

        orientationListener = new DisplayOrientationListener(this);
        orientationListener.measureDisplay();

        refreshOverlays();

        recorder.setContext(this);

        updateDisplaySize();

        loadSettings();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.bannerContainer).setVisibility(View.GONE);

        // The swipe hint banner shows once per creation, using the fade in showOverlayBanner.
        showOverlayBanner(ContextCompat.getDrawable(this, R.drawable.icSwipe), TorteTor.translate(this, "Swipe"));

        TorteTor.attach(this);

        initSensors();

        TorteTor.refresh();

        // Topic subscriptions are made once and remembered by a stored flag.
        if (!TorteTor.getBoolean("hasRegisteredDeviceTopicForPush", false, this)) {
            FirebaseMessaging.getInstance().subscribeToTopic("general");
            FirebaseMessaging.getInstance().subscribeToTopic("android");
            TorteTor.putBoolean("hasRegisteredDeviceTopicForPush", true, this);
        }
        TorteTor.registerPush();

        // Creates the handler and renderer; the camera itself opens later, once the texture
        // reaches onSurfaceTextureReady.
        setupPreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the handler's weak reference makes any late texture message a no-op.
        if (cameraHandler != null) {
            cameraHandler.clearActivity();
        }
        orientationListener = null;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        if (glView != null) {
            try {
                glView.requestRender();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The filter change runs on the GL thread because it touches the renderer.
        final int selectedIndex = ((Spinner) parent).getSelectedItemPosition();
        glView.queueEvent(() -> setFilterIndex(selectedIndex));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.seerView.stop();

        if (renderer != null) {
            renderer.pause();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inAppReceiver);

        if (this.recording) {
            recording = false;
            stopRecording(this::tearDownRecording);
        } else {
            tearDownRecording();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        scheduleStillThereCheck();

        this.seerView.start();
        this.seerView.setVideoOn(this.videoOn);

        TorteTor.getInstance().applyConfig();

        inAppSuppressed = false;
        inAppShown = false;

        LocalBroadcastManager.getInstance(this).registerReceiver(inAppReceiver, new IntentFilter("inapp-message"));

        menu.setLanguage(LanguageAdapter.currentLanguage);

        if (!TorteTor.getBoolean("hasShownTutorial", false)) {
            tutorialShown = true;
            restoreDisabled = true;
            startActivity(new Intent(MainActivity.this, TutorialActivity.class));
            tipShown = true;
            return;
        }
        tutorialShown = false;

        if (checkDisclaimerAccepted()) return;

        showStartupTips();

        scheduleShutterSoundLoad();

        FBMessagingService.handleIntent(getIntent(), this);

        orientationListener.orientationLocked = false;
        recording = false;
        if (torchOn) {
            this.toggleTorch(null);
        }
        previewFullSize = true;

        // Below API 29, storage permission is also needed before videos are counted and the camera
        // is set up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || PermissionUtils.hasStoragePermission(this)) {
            videoCount = TorteTor.getVideoCount(this);
            if (!cameraReady && hasCameraPermission) {
                setupCamera();
                cameraStartRequested = false;
            }
        }

        loadSettings();

        hasCameraPermission = PermissionUtils.hasCameraPermission(this);
        hasAudioPermission = PermissionUtils.hasAudioPermission(this);
        hasPermissions = PermissionUtils.hasCoreMediaPermissions(this);

        // Without camera permission, video is forced off; the menu item is toggled only if it was
        // on, so it stays in step.
        if (!hasCameraPermission) {
            if (this.videoOn) menu.toggleItem(0, this);
            this.videoOn = false;
            this.seerView.setVideoOn(false);
            refreshUi();
        }

        if (glView != null) {
            glView.onResume();
        }

        registerSensors();

        registerSettingsObserver();

        updateVolumeWarning();
        refreshUi();

        refreshOverlays();

        stillThereEnabled = true;
        previewFullSize = true;

        // Renderer sizing is queued on the GL thread only once the preview is set up.
        if (renderer != null && cameraReady) {
            glView.queueEvent(this::updateRendererSize);
            recorder.setDrawEnabled(previewFullSize);
            recorder.setMirrored(torchOn);
        }

        InAppMessages.setListener(new InAppMessages.InAppMessageListener() {
            @Override
            public void onMessage(float totalMin, float remainingMin, String layout, String title, String description, String buttonLabel) {
                // Only messages with a button label trigger an overlay refresh.
                if (buttonLabel != null) {
                    runOnUiThread(() -> refreshOverlays());
                }
            }

            @Override
            public void onDismissed() {

            }
        });
        // Starts the minute-by-minute idle check that leads to the upgrade message.
        checkGlobalMessageDue();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera id is saved so onCreate can keep the same facing after recreation.
        outState.putString("CAMERA_ID", this.currentCameraId);
        outState.putInt("STATE_CURRENT_SKIN", skinIndex);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        //remember a name for the first sensor type that reports
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_ACCELEROMETER_UNCALIBRATED:
                if (sensorType == null) {
                    sensorType = "ACCELEROMETER";
                }
                break;
            case Sensor.TYPE_GYROSCOPE:
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                if (sensorType == null) {
                    sensorType = "GYROSCOPE";
                }
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                if (sensorType == null) {
                    sensorType = "MAGNETOMETER";
                }
                break;
            // Ambient temperature events are dropped before any other processing.
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                return;
            default:
                break;
        }

        if (TorteTor.isPremiumDataLimitExceeded()) {
            if (inAppShown) return;
            showDataWarning("DailyLimitExceeded", "SeerDataLimitExceededPremium");
            setDataLimitWarning(true);
            return;
        }
        if (TorteTor.isFreeDataLimitExceeded()) {
            if (inAppShown) return;
            showDataWarning("DailyLimitExceeded", "YouHaveExceededTheFreeDataLimit");
            setDataLimitWarning(true);
            return;
        }

        // Starting 2 s ahead, the first connectivity check comes about 32 s in, then every 30 s.
        if (System.currentTimeMillis() - lastDataCheckTime >= 30000L) {
            lastDataCheckTime = System.currentTimeMillis();
            if (!TorteTor.isOnline()) {
                if (inAppShown) return;
                showDataWarning("CheckInternetConnection", "SeerInternetError");
                setDataLimitWarning(true);
                return;
            }
        }

        // Free users have their suppression cleared on each event, so a later warning can show
        // again.
        if (!TorteTor.isPremium()) {
            this.inAppSuppressed = false;
        }

        setDataLimitWarning(false);

        if (debugSensors) {
            // Without the magnetometer the value is the sum of squares; with it, the square root:
            // readings (3, 4, 0) give 25 and 5 respectively.
            if (primarySensor == null) {
                float sum = 0.0F;
                for (int i = 0; i < 3; i++) {
                    float value = event.values[i];
                    sum += value * value;
                }
                sensorMagnitude = sum;
            } else {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                sensorMagnitude = Math.sqrt(x * x + y * y + z * z);
            }

            String sensorW = "" + sensorMagnitude;

            // Keeps the text from the decimal point on and pads it with zeros to 20 characters:
            // "5.0" becomes ".0" followed by 18 zeros.
            String decimal = String.format("%-20s", "" + sensorW.substring(sensorW.indexOf("."))).replace(" ", "0");

            ((TextView) findViewById(R.id.sensorDebugText)).setText(
                    String.format("Primary: %1$s\n x:%2$s\ny:%3$s\nz:%4$s\nm:%5$s",
                            sensorType,
                            event.values[0],
                            event.values[1],
                            event.values[2],
                            decimal
                    )
            );
        }

        // seerView reports alerts through this callback, which plays the warning sound.
        seerView.handleSensorEvent(event, alert -> onSensorAlert(alert));
    }

    @Override
    protected void onStart() {
        // Orientation tracking runs only between onStart and onStop.
        orientationListener.enable();
        super.onStart();
    }

    @Override
    protected void onStop() {
        orientationListener.disable();
        super.onStop();
    }

    /**
     * The preview is rotated 90 degrees in portrait and left as is in landscape.
     */
    public int getPreviewRotation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 0;
        }
        return 90;
    }

    /**
     * The encoder is not stopped directly: the recording flag reaches the renderer on the GL
     * thread, audio stops by nulling audioRecord, and the callback waits in pendingCallback.
     */
    public void stopRecording(OnCompleteCallback callback) {
        scheduleStillThereCheck();
        showSavingState();
        glView.queueEvent(this::applyRecordingState);
        stopAudioRecording();
        recording = false;
        countdownShown = false;
        this.pendingCallback = callback;
    }

    /**
     * Calculate the number of degrees the image needs to be rotated. Mirror horizontally for
     * a front-facing camera.
     */
    public int computeImageRotation() {
        if (currentCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
            // Example: a front sensor at 270 with the display at 90 gives (270 − 90 + 360) % 360 =
            // 180. A back sensor at 90 with the display at 0 gives (90 + 360) % 360 = 90, plus
            // 180, which is 270.
            return (getSensorOrientation() - getDisplayRotation() + 360) % 360;
        }
        return ((getSensorOrientation() + getDisplayRotation() + 360) % 360 + 180) % 360;
    }

    /**
     * Posts the saved banner and counters to the UI thread, resets the menu and nulls audioRecord
     * so the audio loop exits.
     */
    public void onRecordingStopped() {
        runOnUiThread(() -> onVideoSaved());
        hideLoadingOverlay();
        hideTip();
        menu.setRecording(false);
        audioRecord = null;
    }

    public int getSensorOrientation() {
        // Returns 0 before a camera is chosen, so setupPreview can build the renderer before
        // setupCamera has run.
        if (currentCharacteristics == null) {
            return 0;
        }
        return currentCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    public void playWarningSound() {
        // A muted screen skips the sound entirely.
        if (muted) {
            return;
        }
        ExecutorService alert = Executors.newSingleThreadScheduledExecutor();
        alert.execute(() -> playShutterSound());
        // Its thread ends once the sound has played.
        alert.shutdown();
    }

    public void removeDebug(View v) {
        // Clears the stored video-debug flag too, so the debug record-button style also goes away.
        debugMode = false;
        TorteTor.putBoolean("isDebuggingVideoIssue", false);
        refreshOverlays();
        refreshUi();
    }

    public void requestPermissionsButton(View v) {
        // With the core permissions granted, the button opens the app's system settings; otherwise
        // it requests them.
        if (hasPermissions) {
            PermissionUtils.openAppSettings(this);
        } else {
            PermissionUtils.requestPermissions(this);
        }
    }

    public void refreshUi() {
        // The warning state is computed on the calling thread, and only the view changes are
        // posted to the UI thread.
        updateRecordingWarningState();
        runOnUiThread(() -> updateControlVisibility());
    }

    public void switchCameraButton(View v) {
        if (this.moreMenuOpen) {
            moreButtonTapped(null);
        }

        // Needs both facings. cameraSwitching blocks further taps until a device callback clears
        // it, and the torch is turned off before the swap.
        if (frontCameraId != null && backCameraId != null) {
            if (cameraSwitching) return;

            cameraSwitching = true;
            stopCameraSession();

            if (torchOn) {
                this.toggleTorch(null);
            }

            if (currentCameraId.equals(frontCameraId)) {
                currentCameraId = backCameraId;
                currentCharacteristics = backCharacteristics;
            } else {
                currentCameraId = frontCameraId;
                currentCharacteristics = frontCharacteristics;
            }

            // camerasEnumerated is already set, so setupCamera only rebuilds sizes and opens the
            // newly chosen camera.
            setupCamera();

            refreshUi();
            if (currentCharacteristics != null) {
                menu.setShowHiddenItems(currentCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
            } else {
                menu.setShowHiddenItems(false);
            }
        }
    }

    @Override
    public void showStartupTips() {
        super.showStartupTips();
        // The print feature is shown once, only when printing is enabled and the tutorial did not
        // run.
        if (restoreDisabled) {
            return;
        }
        if (!TorteTor.getSharedBoolean("hasShownPrintFeature", false) && TorteTor.getSharedBoolean("seerPrinting", false)) {
            startActivity(new Intent(this, PrintNavigationController.class));
            TorteTor.putSharedBoolean("hasShownPrintFeature", true);
        }
    }

    public void hidePreviewControls() {
        runOnUiThread(() -> hidePreviewControlsNow());
    }

    /**
     * Flips torchOn and resubmits the repeating request. If that fails, for example with no
     * session, it is only logged, but the menu item, renderer and recorder still follow the new
     * torchOn.
     */
    public void toggleTorch(View v) {
        if (this.moreMenuOpen) {
            moreButtonTapped(null);
        }
        try {
            if (!this.torchOn) {
                this.torchOn = true;
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
            } else {
                this.torchOn = false;
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
            }
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, cameraHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

        menu.toggleItem(2, this);
        glView.queueEvent(this::applyTorchState);
        recorder.setMirrored(this.torchOn);
    }

    public void hideLoadingOverlay() {
        runOnUiThread(() -> hideCaptureOverlay());
    }

    public void refreshOverlays() {
        runOnUiThread(() -> updateOverlayBanners());
    }

    void dismissMoreMenu() {
        moreMenuOpen = false;
        refreshUi();
    }

    void incrementVideoCount() {
        // Pre-increment stores the new total: 9 becomes 10.
        TorteTor.putInt("totalVideos", ++totalVideos);
        videoCount++;
    }

    /**
     * An existing initialized AudioRecord is restarted; otherwise a new one is created.
     * audioBufferSize is the smaller of 1024 and minBufferSize, e.g. 3584 gives 1024, so each read
     * takes 2048 bytes.
     */
    public void startAudioRecord() {
        if (!hasAudioPermission) {
            return;
        }
        try {
            if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.startRecording();
                return;
            }
            audioRecord = null;
        } catch (Exception e) {
            audioRecord = null;
        }

        minBufferSize = AudioRecord.getMinBufferSize(
                SAMPLING_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT
        );
        audioBufferSize = 1024;
        if (1024 > minBufferSize) {
            audioBufferSize = minBufferSize;
        }

        try {
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLING_RATE_IN_HZ,
                    AudioFormat.CHANNEL_IN_DEFAULT,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize
            );
            // An uninitialized instance is dropped, leaving audioRecord null so the audio thread
            // started next exits at once.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (audioRecord != null) {
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from onCreate. The handler and renderer are created only once; later calls just
     * rebind the recorder. Without a video directory it records the storage error and returns
     * before cameraReady is set.
     */
    public void setupPreview() {
        if (cameraHandler == null) {
            cameraHandler = new SurfaceHandler(MainActivity.this, Looper.getMainLooper());
        }

        // Mirrors the encoder, so a recording that is still running is not treated as stopped.
        recording = recorder.isRunning();

        resolution = SettingsActivity.Resolution.fromLabel(TorteTor.getString("videoResolution", "720p"));

        final String fileDirectory = TorteTor.getVideoDirectory(MainActivity.this);
        if (fileDirectory == null) {
            cameraFailed = true;
            cameraError = "External storage could not be accessed";
            return;
        }

        if (this.glView == null) {
            glView = findViewById(R.id.glSurface);
            // The renderer needs OpenGL ES 2 contexts.
            glView.setEGLContextClientVersion(2);

            renderer = new PreviewRenderer(cameraHandler,
                    recorder,
                    fileDirectory,
                    1280,
                    bitrate,
                    getDisplayRotation(),
                    getSensorOrientation(),
                    this,
                    filterIndex,
                    cameraSemaphore
            );
            renderer.resume();
            renderer.lastFilterMode = this.filterIndex;

            glView.setRenderer(renderer);
            // Frames are drawn only on requestRender, from onFrameAvailable or the video-off
            // render loop.
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            glView.setVisibility(View.VISIBLE);
        } else {
            renderer.setRecorder(recorder);
        }

        if (!videoOn) {
            glView.queueEvent(this::applyVideoOnToRenderer);
            recorder.setEffectsEnabled(videoOn);
        }

        // swipes cycle through the six filter modes
        PreviewTouchListener navigationControlListener = new PreviewTouchListener(this) {
            private void refreshAfterModeChange() {
                TorteTor.getInstance().refreshLimits();
                updateRecordingWarningState();
                refreshUi();
                glView.queueEvent(this::applyFilterMode);
            }

            private void applyFilterMode() {
                renderer.setFilterMode(filterIndex);
            }

            @Override
            public void onTap() {

            }

            @Override
            public void onSwipeNext() {
                if (isInputBlocked()) return;
                // Swipes wrap the filter mode: 5 goes to 0 forward, and 0 goes to 5 backward.
                filterIndex += 1;
                if (filterIndex == 6) {
                    filterIndex = 0;
                }
                refreshAfterModeChange();
            }

            @Override
            public void onSwipePrevious() {
                if (isInputBlocked()) return;
                filterIndex -= 1;
                if (filterIndex < 0) {
                    filterIndex = 5;
                }
                refreshAfterModeChange();
            }

            @Override
            public void onLongPress() {
                if (recording) return;
                TorteTor.onPreviewLongPress();
            }

            // Swipes are ignored after a camera failure, with video off, or while recording.
            boolean isInputBlocked() {
                if (cameraFailed) return true;
                if (!videoOn) return true;
                return recording;
            }
        };

        glView.setOnTouchListener(navigationControlListener);
        // Reached only when a video directory exists, so a storage failure leaves cameraReady
        // false.
        cameraReady = true;
    }

    /**
     * Create a new CameraCaptureSession and replace our current one.
     */
    public void createCaptureSession() {
        // Without an open device nothing is built; onOpened calls this again once one exists.
        if (cameraDevice == null) {
            return;
        }
        if (surfaceTexture != null && previewSurface != null) {
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The record template keeps auto control, and the flash follows torchOn,
                        // so a rebuilt session keeps the torch state.
                        captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        captureRequestBuilder.addTarget(previewSurface);
                        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                        captureRequestBuilder.set(CaptureRequest.FLASH_MODE, torchOn ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);

                        CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                Toast.makeText(MainActivity.this, "Camera Capture Failed", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                // The new session replaces the field that toggleTorch and
                                // stopCameraSession use.
                                captureSession = session;
                                new HandlerThread("CameraPreview").start();
                                try {
                                    captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, cameraHandler);
                                } catch (CameraAccessException | IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        // API 28 and later use SessionConfiguration, with cameraHandler as its
                        // Executor, which runs the callbacks directly on the delivering thread;
                        // older versions pass the surface list and handler.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            OutputConfiguration outputConfiguration = new OutputConfiguration(previewSurface);
                            SessionConfiguration sessionConfiguration = new SessionConfiguration(
                                    SessionConfiguration.SESSION_REGULAR,
                                    Collections.singletonList(outputConfiguration),
                                    cameraHandler,
                                    sessionStateCallback
                            );
                            cameraDevice.createCaptureSession(sessionConfiguration);
                        } else {
                            cameraDevice.createCaptureSession(Collections.singletonList(previewSurface), sessionStateCallback, cameraHandler);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Holds the activity weakly so a pending runnable does not keep it alive.
     */
    private static final class PermissionsLauncher implements Runnable {
        private final WeakReference<MainActivity> activityRef;

        PermissionsLauncher(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.startActivity(new Intent(activity, PermissionsActivity.class));
            }
        }
    }

    /**
     * Delivers the preview SurfaceTexture to the activity on the main thread.
     */
    static class SurfaceHandler extends Handler implements Executor {
        MainActivity activity;
        final WeakReference<MainActivity> activityRef;

        SurfaceHandler(MainActivity activity, Looper looper) {
            super(looper);
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Clears the reference so handleMessage drops messages after onDestroy.
         */
        void clearActivity() {
            activityRef.clear();
        }

        /**
         * Runs commands inline on the calling thread rather than posting them to the looper.
         */
        @Override
        public void execute(Runnable command) {
            command.run();
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            activity = activityRef.get();
            if (activityRef.get() == null) {
                return;
            }
            if (what != 0) {
                activity = null;
                throw new RuntimeException("unknown msg " + what);
            }
            activity.onSurfaceTextureReady((SurfaceTexture) msg.obj);
            activity = null;
        }
    }

    /**
     * Registered in onResume for "inapp-message" and unregistered in onPause; each broadcast
     * rebuilds the overlays and controls.
     */
    public class InAppMessageReceiver extends BroadcastReceiver {
        private void refreshFromReceiver() {
            refreshOverlays();
            refreshUi();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("inapp-message")) {
                runOnUiThread(() -> refreshFromReceiver());
            }
        }
    }

    /**
     * Tracks the device rotation and reconfigures the renderer when it changes.
     */
    public class DisplayOrientationListener extends OrientationEventListener {
        /**
         * Rotation is in degrees, with -1 meaning it has not been read yet; this listener keeps
         * its own screen size, separate from the activity's fields.
         */
        public boolean orientationLocked = false;
        public int currentRotation = -1;
        public int screenWidth = 0;
        public int screenHeight = 0;
        private String orientationName = "UNKNOWN_ORIENTATION";

        public DisplayOrientationListener(Context ctx) {
            super(ctx);
            measureDisplay();
        }

        public void measureDisplay() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics wm = MainActivity.this.getWindowManager().getCurrentWindowMetrics();
                Insets ins = wm.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                screenHeight = wm.getBounds().height() - ins.top - ins.bottom;
                screenWidth = wm.getBounds().width() - ins.left - ins.right;
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                MainActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                screenHeight = displayMetrics.heightPixels;
                screenWidth = displayMetrics.widthPixels;
            }
            updateOrientationName();
        }

        public void updateOrientationName() {
            // On first use, the rotation comes from the display. The name is set only while it is
            // UNKNOWN_ORIENTATION: a 1080x2200 screen at rotation 0 becomes PORTRAIT.
            if (this.currentRotation == -1) {
                int displayRotation;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    displayRotation = MainActivity.this.getDisplay().getRotation();
                } else {
                    displayRotation = MainActivity.this.getWindowManager().getDefaultDisplay().getRotation();
                }
                switch (displayRotation) {
                    case Surface.ROTATION_90:
                        this.currentRotation = 90;
                        break;
                    case Surface.ROTATION_180:
                        this.currentRotation = 180;
                        break;
                    case Surface.ROTATION_270:
                        this.currentRotation = 270;
                        break;
                    default:
                        this.currentRotation = 0;
                        break;
                }
            }

            if (this.screenWidth > this.screenHeight) {
                if (this.currentRotation == 0 || this.currentRotation == 180) {
                    if (this.orientationName.equals("UNKNOWN_ORIENTATION")) {
                        this.orientationName = "LANDSCAPE";
                    }
                } else {
                    if (this.orientationName.equals("UNKNOWN_ORIENTATION")) {
                        this.orientationName = "PORTRAIT";
                    }
                }
            } else {
                if (this.currentRotation == 0 || this.currentRotation == 180) {
                    if (this.orientationName.equals("UNKNOWN_ORIENTATION")) {
                        this.orientationName = "PORTRAIT";
                    }
                } else {
                    if (this.orientationName.equals("UNKNOWN_ORIENTATION")) {
                        this.orientationName = "LANDSCAPE";
                    }
                }
            }
        }

        private void applyRotation(int rotation) {
            // Stores the rotation, measures again, then pushes a full renderer config with the new
            // rotation values.
            this.currentRotation = rotation;
            measureDisplay();
            if (renderer != null && recordSize != null) {
                renderer.setConfig(recordSize.getWidth(), recordSize.getHeight(), bitrate, getPreviewRotation(), computeImageRotation(), getDisplayRotation(), getSensorOrientation(), isFrontCamera());
            }
        }

        @Override
        public void onOrientationChanged(int deg) {
            if (!cameraReady) return;
            if (recording) return;
            if (!TorteTor.getBoolean("hasShownTutorial", false)) return;
            if (orientationLocked) return;

            // Bands leave gaps so small wobbles cause no change: 145–215 maps to 180, 55–125 to
            // 270, 235–305 to 90, and near upright (below 35 or above 325) to 0. For example, 90
            // degrees gives 270, while 40 degrees gives nothing.
            if ((deg >= 35 && deg <= 325) || this.currentRotation == 0) {
                if (deg > 145 && deg < 215 && this.currentRotation != 180) {
                    applyRotation(180);
                } else if (deg > 55 && deg < 125 && this.currentRotation != 270) {
                    applyRotation(270);
                } else if (deg > 235 && deg < 305 && this.currentRotation != 90) {
                    applyRotation(90);
                }
            } else {
                applyRotation(0);
            }
        }
    }

    /**
     * Run once after a stop is complete through runPendingCallback.
     */
    interface OnCompleteCallback {
        void onComplete();
    }

    /**
     * Compares two sizes based on their areas.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
