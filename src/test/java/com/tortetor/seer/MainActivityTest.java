/*
 * Drives MainActivity through launch, camera, recording, purchase gates, overlay cards, push
 * messages and menus. A replacement server is started once for the class, and its URL is given to
 * the app through a system property. Before each test, setUp grants permissions, marks the
 * first-run screens as seen and adds a flash-equipped back camera "0" and a front camera "1"
 * without flash. Each test launches through launch(), which the controller field tracks so
 * tearDown can destroy it. The helpers fake what never happens here on its own, such as GL surface
 * creation, swipes and sensor readings. They read outcomes from started intents, overlay card
 * titles, ColorDrawable colours and private fields read by reflection.
 */
package com.tortetor.seer;

import com.tortetor.utils.Wait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.tortetor.billing.BillingManager;
import com.tortetor.billing.MerchActivity;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.ui.AboutActivity;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.DisclaimerActivity;
import com.tortetor.utils.FBMessagingService;
import com.tortetor.utils.AppInstallerActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.server.ReplacementServer;

/** The camera screen, started as the launcher is, with a camera, granted permissions and the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static ReplacementServer server;
    private Application application;
    /**
     * The running screen, set by launch() or by a test that builds the activity itself; tearDown
     * destroys it.
     */
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() {
        // MainActivity reads its Display (rotation) from onCreate on: Robolectric then needs real activity contexts.
        System.setProperty("robolectric.createActivityContexts", "true");
        server = ReplacementServer.start();
        // The system property is how the app is pointed at the local server.
        System.setProperty("seer.api.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        // Cleared so other test classes do not get per-activity contexts.
        System.clearProperty("robolectric.createActivityContexts");
        server.stop();
    }

    @Before
    public void setUp() {
        application = ApplicationProvider.getApplicationContext();
        // With camera and audio granted, launch goes straight to the camera screen instead of
        // asking.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // commit() writes synchronously, so the flags are in place before the activity reads them.
        prefs().edit().putBoolean("hasShownTutorial", true).putBoolean("disclaimerAccepted", true)
                .putBoolean("hasRequestedAllPermissionsJune2023", true).commit();
        TorteTor.setBooleanAll("hasShownMaps", true);
        // The back camera has flash and the front one has none; the flash tests rely on this.
        addCamera("0", CameraMetadata.LENS_FACING_BACK, true);
        addCamera("1", CameraMetadata.LENS_FACING_FRONT, false);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void firstRunOpensTutorialThenDisclaimer() {
        // With the tutorial not yet shown, launch starts the tutorial.
        prefs().edit().putBoolean("hasShownTutorial", false).commit();
        assertTrue(started(launch()).contains(TutorialActivity.class.getName()));
        // Destroys the first screen before the second launch replaces the controller, so only the
        // second one is left for tearDown.
        tearDown();
        // With the tutorial seen but the disclaimer not accepted, launch starts the disclaimer
        // instead.
        prefs().edit().putBoolean("hasShownTutorial", true).putBoolean("disclaimerAccepted", false).commit();
        assertTrue(started(launch()).contains(DisclaimerActivity.class.getName()));
    }

    // gate: no screenshots for a free user
    @Test
    public void launchShowsCameraScreenAndBlocksScreenshotsForFreeUser() {
        MainActivity a = launch();
        List<String> started = started(a);
        assertFalse(started.contains(TutorialActivity.class.getName()));
        assertFalse(started.contains(DisclaimerActivity.class.getName()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.recordButton).getVisibility());
        assertTrue(a.findViewById(R.id.seerView) instanceof SeerVisualView);
        // FLAG_SECURE set on the window blocks screenshots and screen recording.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void subscribedUserMayTakeScreenshots() {
        subscribe();
        MainActivity a = launch();
        // Masking with FLAG_SECURE yields 0 when the flag is clear.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void surfaceOpensCameraAndSwipeChangesEffectMode() throws Exception {
        MainActivity a = launch();
        surfaceReady(a);
        // The front camera "1" is the one opened first.
        assertEquals("1", a.currentCameraId);
        assertEquals(0, a.filterIndex);
        // A leftward swipe from x 600 to 100 moves to the next filter; the rightward swipe below
        // moves back to 0.
        swipe(a, 600, 100);
        assertEquals(1, a.filterIndex);
        PreviewRenderer renderer = (PreviewRenderer) field(a, "renderer");
        // The renderer takes the new filter asynchronously, so the test polls its filterMode.
        Wait.until(() -> renderer.filterMode == 1);
        swipe(a, 100, 600);
        assertEquals(0, a.filterIndex);
    }

    @Test
    public void recordTapStartsAndSecondTapStops() throws Exception {
        MainActivity a = launch();
        surfaceReady(a);
        PreviewRenderer renderer = (PreviewRenderer) field(a, "renderer");
        a.findViewById(R.id.recordButton).performClick();
        idle();
        // The recording flag is read by reflection because the field is private.
        assertTrue((Boolean) field(a, "recording"));
        // The test's drawables are plain colours, so buttons are compared by ColorDrawable colour.
        assertEquals(colour(a, R.drawable.recordButtonRecording), colour(a.findViewById(R.id.recordButton).getBackground()));
        Wait.until(() -> fieldQuietly(renderer, "recording").equals(true));
        // The GL thread hands the output file to the encoder on its next frame.
        renderer.onDrawFrame(null);
        TextureMovieEncoder recorder = (TextureMovieEncoder) field(a, "recorder");
        assertTrue(recorder.isRunning());
        String output = (String) field(renderer, "outputPath");
        // The expected path is Investigation0.mp4 in the Movies dir.
        assertEquals(new File(TorteTor.getMoviesDir(a), "Investigation0.mp4").getAbsolutePath(), output);

        setField(a, "lastRecordTap", 0L); // the record button ignores taps within a second
        a.findViewById(R.id.recordButton).performClick();
        idle();
        assertFalse((Boolean) field(a, "recording"));
        // While the file is being finished, the saving spinner shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.savingProgress).getVisibility());
        Wait.until(() -> fieldQuietly(renderer, "recording").equals(false));
        // Another frame, as the GL thread would draw once recording is off.
        renderer.onDrawFrame(null);

        // The encoder reports the saved file: "Saved" and the video is counted.
        a.onRecordingStopped();
        idle();
        assertEquals(TorteTor.getLocalizedString(a, "Saved"), ((TextView) a.findViewById(R.id.bannerText)).getText().toString());
        assertEquals(1, a.videoCount);
        // The total is written to prefs asynchronously, so it is polled.
        Wait.until(() -> TorteTor.getIntPref("totalVideos", 0) == 1);
    }

    // gate: 50 s into a free recording a 10 s countdown stops it and offers Premium; a subscriber gets none
    @Test
    public void freeRecordingCountsDownToOutOfTime() throws Exception {
        MainActivity a = launch();
        surfaceReady(a);
        a.findViewById(R.id.recordButton).performClick();
        idle();
        TextView label = a.findViewById(R.id.countdownLabel);
        // The recording must already be running, so startCountdown has something to stop.
        a.startCountdown(); // as the audio thread does once the recording reaches 50 s
        idle();
        assertEquals(View.VISIBLE, label.getVisibility());
        // The countdown starts at 10 seconds.
        assertEquals("10", label.getText().toString());
        // Waits until the countdown has run out, hidden its label and left a callback waiting.
        Wait.until(() -> a.pendingCallback != null && label.getVisibility() == View.GONE);
        assertFalse((Boolean) field(a, "recording"));
        // Drains the intents started so far, so lastStarted below sees only what the callback
        // starts.
        started(a);
        a.runPendingCallback(); // as the encoder does once the file is saved
        Intent popup = lastStarted(a);
        assertEquals(PurchasePopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(TorteTor.getLocalizedString(a, "OutOfTimeTitle"), popup.getStringExtra("title"));

        // Once subscribed, the same call shows no countdown.
        subscribe();
        a.startCountdown();
        idle();
        assertEquals(View.GONE, label.getVisibility());
    }

    // the 10th saved video asks for a Play review (real library; no Play Store here) and moves the next ask to 20
    @Test
    public void tenthVideoAsksForReview() {
        // Nine videos already counted, so the stop below records the tenth.
        prefs().edit().putInt("totalVideos", 9).commit();
        MainActivity a = launch();
        a.onRecordingStopped();
        idle();
        assertTrue(a.reviewRequested);
        // The next review request is moved to 20; the pref is written asynchronously and so is
        // polled.
        Wait.until(() -> TorteTor.getIntPref("nextVideoAskForReview", 10) == 20);
    }

    // gate: free users record with filters 0 and 1 only
    @Test
    public void lockedFilterOpensPurchasePopupForFreeUserOnly() throws Exception {
        MainActivity a = launch();
        surfaceReady(a);
        swipe(a, 600, 100);
        // Two leftward swipes from filter 0 reach filter 2, the first locked one.
        swipe(a, 600, 100);
        assertEquals(2, a.filterIndex);
        a.findViewById(R.id.recordButton).performClick();
        idle();
        Intent popup = lastStarted(a);
        assertEquals(PurchasePopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(TorteTor.getLocalizedString(a, "FilterNotAvailableTitle"), popup.getStringExtra("title"));
        // The popup replaces the recording: nothing started.
        assertFalse((Boolean) field(a, "recording"));

        // After subscribing, the same filter records.
        subscribe();
        a.findViewById(R.id.recordButton).performClick();
        idle();
        assertTrue((Boolean) field(a, "recording"));
    }

    // gate: free users are blocked from 10 videos on (the count is read from the Movies folder)
    @Test
    public void tooManyVideosBlocksFreeUser() throws Exception {
        File movies = new File(TorteTor.getMoviesDir(application));
        movies.mkdirs();
        // Ten empty files are enough, since the count comes from the files found in the Movies
        // folder.
        for (int i = 0; i < 10; i++) new File(movies, "Investigation" + i + ".mp4").createNewFile();
        MainActivity a = launch();
        surfaceReady(a);
        // The count is read at launch, before any tap.
        assertEquals(10, a.videoCount);
        a.findViewById(R.id.recordButton).performClick();
        idle();
        assertEquals(TorteTor.getLocalizedString(a, "TooManyVideosTitle"), lastStarted(a).getStringExtra("title"));
        assertFalse((Boolean) field(a, "recording"));
    }

    // a magnetometer reading that picks a word reaches the seer view, which asks the server for its media
    @Test
    public void sensorReadingReachesServerThroughSeerView() {
        String[] words = new String[1000]; // the app's default dictionary size
        for (int i = 0; i < words.length; i++) words[i] = "word" + i;
        server.setDictionary(words);
        MainActivity a = launch();
        // The shared server already holds requests from earlier tests, so only an increase is
        // awaited.
        int before = server.seerRequests().size();
        a.onSensorChanged(magnetometer(30.0001f)); // 30.00009969...: digits 0009 pass the sensitivity
        Wait.until(() -> server.seerRequests().size() > before);
    }

    // gate: past the free daily data, sensor readings stop at a data card whose tap offers Premium
    @Test
    public void freeDataLimitStopsSensorReadingsAtPurchaseCard() {
        MainActivity a = launch();
        // Adds 10,000,001 to the recorded data usage, enough to pass the free daily limit.
        TorteTor.addDataUsage(10_000_001);
        a.onSensorChanged(magnetometer(30.0001f));
        idle();
        String title = TorteTor.getLocalizedString(a, "DailyLimitExceeded");
        // The list of titles is the assertion message, to show what was there when the card is
        // missing.
        assertTrue(cardTitles(a).toString(), cardTitles(a).contains(title));
        // Drains earlier starts so lastStarted sees the popup the card opens.
        started(a);
        card(a, title).findViewById(R.id.cardActionButton).performClick();
        Intent popup = lastStarted(a);
        assertEquals(PurchasePopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(title, popup.getStringExtra("title"));
    }

    @Test
    public void cameraToggleTurnsVideoOffAndOn() throws Exception {
        MainActivity a = launch();
        surfaceReady(a);
        // The front camera opened with video on shows the plain camera icon.
        assertEquals(colour(a, R.drawable.icCamera), icon(a, R.id.cameraToggleItem));
        click(a, R.id.cameraToggleItem);
        assertFalse(a.videoOn);
        assertEquals(View.VISIBLE, a.findViewById(R.id.videoOffView).getVisibility());
        assertEquals(colour(a, R.drawable.icCameraSelected), icon(a, R.id.cameraToggleItem));
        // Turning video off closes the camera asynchronously; either the session or the device
        // being gone counts.
        Wait.until(() -> a.captureSession == null || fieldQuietly(a, "cameraDevice") == null);
        click(a, R.id.cameraToggleItem);
        assertTrue(a.videoOn);
        assertEquals(View.GONE, a.findViewById(R.id.videoOffView).getVisibility());
        // Toggling back on restores the plain icon and hides the video-off view.
        assertEquals(colour(a, R.drawable.icCamera), icon(a, R.id.cameraToggleItem));
    }

    // without camera permission: video is forced off and the camera icon says so
    @Test
    public void missingCameraPermissionFallsBackToVideoOff() {
        // Denies only the camera; audio stays granted from setUp.
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA);
        MainActivity a = launch();
        assertFalse(a.videoOn);
        assertEquals(colour(a, R.drawable.icCameraSelected), icon(a, R.id.cameraToggleItem));
        click(a, R.id.cameraToggleItem);
        // With the permission missing, the camera toggle opens the permissions screen instead of
        // turning video on.
        assertEquals(com.tortetor.settings.PermissionsActivity.class.getName(), lastStarted(a).getComponent().getClassName());
    }

    // switching to the back camera shows the flash item; the torch follows it
    @Test
    public void switchToBackCameraThenTorch() throws Exception {
        MainActivity a = launch();
        surfaceReady(a);
        // The flash item's parent row is what shows or hides; the front camera has no flash, so it
        // is gone.
        assertEquals(View.GONE, ((View) a.findViewById(R.id.flashItem).getParent()).getVisibility());
        a.findViewById(R.id.switchCameraButton).performClick();
        idle();
        assertEquals("0", a.currentCameraId);
        // The switch finishes asynchronously: a new session exists and the switching flag is
        // cleared.
        Wait.until(() -> a.captureSession != null && !a.cameraSwitching);
        assertEquals(View.VISIBLE, ((View) a.findViewById(R.id.flashItem).getParent()).getVisibility());
        // The unlit flash icon is kept to compare against after the torch is turned off by
        // switching.
        int off = icon(a, R.id.flashItem);

        click(a, R.id.flashItem);
        assertTrue(a.torchOn);
        // The torch is set on the capture request builder the session uses.
        assertEquals(CameraMetadata.FLASH_MODE_TORCH, (int) a.captureRequestBuilder.get(CaptureRequest.FLASH_MODE));
        assertEquals(colour(a, R.drawable.icFlash), icon(a, R.id.flashItem));
        // A switch to the front camera and back turns the torch off, and its icon with it.
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.switchCameraButton).performClick();
            idle();
            Wait.until(() -> a.captureSession != null && !a.cameraSwitching);
        }
        assertFalse(a.torchOn);
        assertEquals(off, icon(a, R.id.flashItem));
        // The torch tapped while the camera is off is lit by the next capture session.
        click(a, R.id.cameraToggleItem);
        click(a, R.id.flashItem);
        // The builder from before video went back on is kept, so the poll can wait for a new one.
        CaptureRequest.Builder before = a.captureRequestBuilder;
        click(a, R.id.cameraToggleItem);
        Wait.until(() -> a.captureRequestBuilder != before && a.captureSession != null);
        // The new session's builder starts with the torch already on.
        assertEquals((Integer) CameraMetadata.FLASH_MODE_TORCH, a.captureRequestBuilder.get(CaptureRequest.FLASH_MODE));
        assertEquals(colour(a, R.drawable.icFlash), icon(a, R.id.flashItem));
        click(a, R.id.flashItem);
        assertFalse(a.torchOn);
        // A last tap turns the torch off on the current builder.
        assertEquals(CameraMetadata.FLASH_MODE_OFF, (int) a.captureRequestBuilder.get(CaptureRequest.FLASH_MODE));
    }

    // with only a back camera the flash item shows from the start
    @Test
    public void onlyBackCameraShowsFlashItem() throws Exception {
        // Removes the front camera before launch, so the back camera "0" is opened first.
        shadowOf(application.getSystemService(CameraManager.class)).removeCamera("1");
        MainActivity a = launch();
        surfaceReady(a);
        assertEquals("0", a.currentCameraId);
        assertEquals(View.VISIBLE, ((View) a.findViewById(R.id.flashItem).getParent()).getVisibility());
    }

    @Test
    public void muteItemTogglesAlertSound() {
        MainActivity a = launch();
        // The icon before muting is kept, so the second tap can be checked to restore it.
        int before = icon(a, R.id.muteItem);
        click(a, R.id.muteItem);
        assertTrue(a.muted);
        assertNotEquals(before, icon(a, R.id.muteItem));
        // The mute pref is saved asynchronously, so it is polled.
        Wait.until(() -> TorteTor.getBooleanPref("mute", false));
        click(a, R.id.muteItem);
        assertFalse(a.muted);
        assertEquals(before, icon(a, R.id.muteItem));
    }

    // cards for low volume, inbox and a global message; the message's tap action opens its screen
    @Test
    public void cardsShowForTheirPrefsAndGlobalMessageTapOpensScreen() {
        AudioManager audio = application.getSystemService(AudioManager.class);
        // A music stream volume of 1 is low enough to raise the volume warning card.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // The inbox count of 2 replaces the "%@" placeholder in the notifications card title.
        TorteTor.setIntAll("inbox", 2);
        // The global message card takes its title from globalMessage; globalTapAction "settings"
        // makes its button open SettingsActivity.
        prefs().edit().putBoolean("hasGlobalMessage", true).putString("globalMessage", "Try the settings")
                .putString("globalAction", "Open").putString("globalTapAction", "settings").commit();
        MainActivity a = launch();
        idle();
        List<String> titles = cardTitles(a);
        assertTrue(titles.toString(), titles.contains(TorteTor.getLocalizedString(a, "VolumeWarning")));
        assertTrue(titles.toString(), titles.contains(TorteTor.getLocalizedString(a, "XNotifications").replace("%@", "2")));
        assertTrue(titles.toString(), titles.contains("Try the settings"));

        card(a, "Try the settings").findViewById(R.id.cardActionButton).performClick();
        idle();
        assertTrue(started(a).contains(SettingsActivity.class.getName()));
        // Each poll rebuilds the overlays and runs posted work until the message card is gone.
        Wait.until(() -> {
            a.refreshOverlays();
            idle();
            return !cardTitles(a).contains("Try the settings");
        });
    }

    // a push payload carried by the launch intent becomes a card; its "map" action opens the map
    @Test
    public void pushPayloadInLaunchIntentShowsCard() {
        Intent push = new Intent(application, MainActivity.class).putExtra("globalMessage", "From push").putExtra("globalTapAction", "map");
        // Built here rather than with launch(), so the activity gets the push extras; controller
        // still lets tearDown destroy it.
        controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        MainActivity a = controller.get();
        // The card may appear only after later work, so the overlays are rebuilt until it shows.
        Wait.until(() -> {
            a.refreshOverlays();
            idle();
            return cardTitles(a).contains("From push");
        });
        started(a);
        card(a, "From push").findViewById(R.id.cardActionButton).performClick();
        Intent map = lastStarted(a);
        assertEquals(BottomNavigationActivity.class.getName(), map.getComponent().getClassName());
        // The "map" tap action opens the bottom navigation screen with launchMap set to true.
        assertTrue(map.getBooleanExtra("launchMap", false));
        // The push extras are removed from the activity's intent once used.
        assertFalse(a.getIntent().hasExtra("globalMessage"));
    }

    // a pushed community page becomes the welcome card, from a tapped notification's extras and from a received push; its tap opens the page
    @Test
    public void pushedCommunityPageShowsWelcomeCardThatOpensIt() throws Exception {
        // The welcome card for a community page is tested with the community tab turned on.
        TorteTor.setBooleanAll("hasCommunityTab", true);
        Intent push = new Intent(application, MainActivity.class).putExtra("communityPage", "{\"id\": 7, \"name\": \"Hollow Hill\"}");
        controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        MainActivity a = controller.get();
        Wait.until(() -> {
            a.refreshOverlays();
            idle();
            return cardTitles(a).contains("Welcome to Hollow Hill");
        });
        // Like the global message, the communityPage extra is removed once it has made a card.
        assertFalse(a.getIntent().hasExtra("communityPage"));

        Bundle data = new Bundle();
        data.putString("communityPage", "{\"id\": 8, \"name\": \"Quarry Lane\"}");
        // A push with the page in its data, delivered to the running screen by the messaging
        // service, replaces the card with the new page's welcome.
        Robolectric.setupService(FBMessagingService.class).onMessageReceived(new RemoteMessage(data));
        Wait.until(() -> cardTitles(a).contains("Welcome to Quarry Lane"));
        started(a);
        card(a, "Welcome to Quarry Lane").findViewById(R.id.cardActionButton).performClick();
        Intent page = lastStarted(a);
        assertEquals(BottomNavigationActivity.class.getName(), page.getComponent().getClassName());
        // The card's tap passes the page id, 8, as the "page" extra.
        assertEquals(8, page.getIntExtra("page", 0));
    }

    // the push token asked for at the first start goes with the next check-in and the lens notify-me request
    @Test
    public void pushTokenReachesCheckInAndNotifyMe() {
        launch();
        // The token is obtained asynchronously after the first start, so it is polled.
        Wait.until(() -> TorteTor.getPushToken() != null);
        String token = TorteTor.getPushToken();
        boolean[] done = {false};
        // The callback flips a one-element array, the usual way to change a local from a lambda.
        TorteTor.checkIn(true, false, () -> done[0] = true);
        Wait.until(() -> done[0]);
        List<JSONObject> checkIns = server.checkIns();
        // The newest check-in is the last in the server's list, which earlier tests also add to.
        assertEquals(token, checkIns.get(checkIns.size() - 1).optString("push_token"));
        LensSplashActivity splash = Robolectric.setupActivity(LensSplashActivity.class);
        int before = server.notifyRequests().size();
        splash.findViewById(R.id.notifyButton).performClick();
        Wait.until(() -> server.notifyRequests().size() > before);
        // The request at index before is the one this tap added.
        assertEquals(token, server.notifyRequests().get(before).optString("token"));
    }

    // every menu item, the library and the logo open their screens
    @Test
    public void menuItemsStartTheirScreens() {
        MainActivity a = launch();
        // Drains earlier starts so each lastStarted call sees only the latest item's screen.
        started(a);
        a.findViewById(R.id.menuToggle).performClick();
        idle();
        int[] items = {R.id.galleryItem, R.id.layoutItem, R.id.lensItem, R.id.merchItem, R.id.settingsItem, R.id.aboutItem};
        // Paired by index with items: tapping items[i] must start screens[i].
        Class<?>[] screens = {SeerGalleryActivity.class, VideoLayoutActivityOriginal.class, LensSplashActivity.class, MerchActivity.class, SettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            click(a, items[i]);
            assertEquals(screens[i].getName(), lastStarted(a).getComponent().getClassName());
        }
        a.findViewById(R.id.logoButton).performClick();
        assertEquals(AboutActivity.class.getName(), lastStarted(a).getComponent().getClassName());
        ((LinearLayout) a.findViewById(R.id.idleControls)).getChildAt(0).performClick();
        assertEquals(BottomNavigationActivity.class.getName(), lastStarted(a).getComponent().getClassName());

        // the app switcher: an entry's label opens its app as its button does (SLS, not installed here)
        click(a, R.id.seerApp);
        LinearLayout apps = a.findViewById(R.id.appList);
        // The third entry (index 2) is the SLS app; it is not installed here, so its label opens
        // the installer for that package.
        apps.getChildAt(2).findViewById(R.id.appLabel).performClick();
        Intent installer = lastStarted(a);
        assertEquals(AppInstallerActivity.class.getName(), installer.getComponent().getClassName());
        assertEquals("sampledev.spectreappsls", installer.getStringExtra("app"));
    }

    // ---- helpers

    private MainActivity launch() {
        // setup() runs create, start and resume; idling then runs what those posted to the main
        // looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private SharedPreferences prefs() {
        // The app's own prefs file, named "tortetor", opened in private mode.
        return ApplicationProvider.<Context>getApplicationContext().getSharedPreferences("tortetor", Context.MODE_PRIVATE);
    }

    private static void subscribe() {
        // Gives the user a subscription expiring one day (86,400,000 ms) from now; the purchase
        // gates read it at their next check.
        BillingManager.getInstance().updateSubscription("seer_subscription", "t1", System.currentTimeMillis() + 86_400_000L, "", null, true, "seer", null);
    }

    private void addCamera(String id, int facing, boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        // Both cameras report a 90° sensor orientation and offer 1280×720 and 1920×1080 outputs,
        // so MainActivity has sizes to choose from.
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(1920, 1080)).build());
        shadowOf(application.getSystemService(CameraManager.class)).addCamera(id, c);
    }

    /** GL never calls the renderer here: call it as the GL thread would; it hands its SurfaceTexture to MainActivity. */
    private void surfaceReady(MainActivity a) throws Exception {
        ((PreviewRenderer) field(a, "renderer")).onSurfaceCreated(null, null);
        // The activity opens the camera asynchronously, so the test waits until a capture session
        // exists.
        Wait.until(() -> a.captureSession != null);
    }

    private static SensorEvent magnetometer(float x) {
        // A three-value magnetometer event whose only non-zero value is x.
        return SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), new float[]{x, 0f, 0f}).build();
    }

    private void swipe(MainActivity a, float fromX, float toX) {
        View gl = a.findViewById(R.id.glSurface);
        long t = SystemClock.uptimeMillis();
        // The swipe is split into four equal steps: from 600 to 100 the step is -125, giving moves
        // at 475, 350 and 225 and the up at 100.
        float step = (toX - fromX) / 4;
        // y stays at 500 throughout, so the gesture is purely horizontal, with events 10 ms apart.
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        for (int i = 1; i <= 3; i++) {
            gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + step * i, 500, 0));
        }
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 500, 0));
        // Runs the work the swipe posted, so the caller can assert on filterIndex at once.
        idle();
    }

    private static void click(Activity a, int id) {
        // Every click is followed by idling the main looper, so posted results are visible right
        // after.
        a.findViewById(id).performClick();
        idle();
    }

    private static int icon(Activity a, int id) {
        // Throws ClassCastException if the button's drawable is not a plain colour, which holds
        // for the test resources.
        return colour(((ImageButton) a.findViewById(id)).getDrawable());
    }

    private static int colour(Activity a, int drawableId) {
        return colour(a.getDrawable(drawableId));
    }

    private static int colour(Drawable d) {
        // Icons and backgrounds are compared by colour because the test drawables are
        // ColorDrawables.
        return ((ColorDrawable) d).getColor();
    }

    private static List<String> cardTitles(MainActivity a) {
        List<String> titles = new ArrayList<>();
        LinearLayout overlay = a.findViewById(R.id.overlayLayout);
        for (int i = 0; i < overlay.getChildCount(); i++) {
            // Every overlay child is read as a card, so each is expected to contain a cardTitle
            // TextView.
            titles.add(((TextView) overlay.getChildAt(i).findViewById(R.id.cardTitle)).getText().toString());
        }
        return titles;
    }

    private static View card(MainActivity a, String title) {
        LinearLayout overlay = a.findViewById(R.id.overlayLayout);
        // An absent title gives index -1, and getChildAt then returns null, so the caller's
        // findViewById fails.
        return overlay.getChildAt(cardTitles(a).indexOf(title));
    }

    /** Class names of the activities started since the last call. */
    private static List<String> started(Activity a) {
        List<String> names = new ArrayList<>();
        Intent i;
        // Draining the queue means the next call sees only activities started after this one.
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            // Intents with no component, such as implicit ones, are skipped.
            if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private static Intent lastStarted(Activity a) {
        Intent last = null, i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) last = i;
        return last;
    }

    private static void idle() {
        // Runs everything queued on the main looper, including work posted by the work it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void setField(Object o, String name, Object value) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Used to clear private state, such as the last record tap time, that would otherwise
        // block a second tap.
        f.set(o, value);
    }

    private static Object fieldQuietly(Object o, String name) {
        try {
            return field(o, name);
        } catch (ReflectiveOperationException e) {
            // Wraps reflection failures in an unchecked error so the read can be used inside
            // Wait.until lambdas.
            throw new AssertionError(e);
        }
    }
}
