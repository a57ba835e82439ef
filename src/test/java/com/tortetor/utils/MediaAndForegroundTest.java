/*
 * Two tests on app-wide helpers. One creates two empty videos with set modification times and one
 * photo in the app's external folders. It checks the listing order, the counts, the next video
 * path, and sharing a video through a chooser. The other starts a replacement backend and brings
 * an activity to the foreground with the process lifecycle running. It waits for a check-in and a
 * higher launch count.
 */
package com.tortetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.FileOutputStream;
import java.util.ArrayList;

import launch.LaunchTracker;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MediaAndForegroundTest {

    /** Own photos and videos are listed newest first and shared through the FileProvider. */
    @Test
    public void listAndShareMedia() throws Exception {
        // External storage is marked as mounted before the external files folders are requested.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TorteTor app = ApplicationProvider.getApplicationContext();
        File movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File older = new File(movies, "Investigation0.mp4");
        File newer = new File(movies, "Investigation1.mp4");
        new FileOutputStream(older).close();
        new FileOutputStream(newer).close();
        // Investigation1 gets the later time, so it must head the newest-first list.
        older.setLastModified(1000000L);
        newer.setLastModified(2000000L);
        new FileOutputStream(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "seer1.jpg")).close();
        ArrayList videos = TorteTor.getReadableVideosList(app);
        assertEquals("Investigation1.mp4", ((VideoItem) videos.get(0)).name);
        assertEquals(2, TorteTor.getVideoCount(app));
        // With two videos present, the next recording path ends in Investigation2.mp4.
        assertEquals(movies.getAbsolutePath() + "/Investigation2.mp4", TorteTor.getVideoDirectory(app));
        // The single seer1.jpg in the pictures folder is the only photo listed.
        assertEquals(1, TorteTor.getReadablePhotosList(app).size());

        // FileProvider keeps the roots of the first app it served, another test's temporary folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Reflection opens the private static cache so that it can be emptied before sharing.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sharing starts a chooser whose EXTRA_INTENT is the send intent carrying the file's
        // content URI.
        TorteTor.shareVideo(activity, newer.getAbsolutePath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The app coming to the foreground counts a launch and checks in with the backend. */
    @Test
    public void foregroundRefreshChecksIn() {
        ReplacementServer server = ReplacementServer.start();
        System.setProperty("seer.api.url", server.url());
        try {
            // The count is read first so that the test only needs to see it rise, whatever earlier
            // tests left behind.
            int launches = LaunchTracker.Companion.getInstance().getLaunches();
            // on a device the manifest's initializer starts ProcessLifecycleOwner; Robolectric creates no provider by itself
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.tortetor.seer.lifecycle-process");
            // Starting an activity brings the process to the foreground, which triggers the
            // check-in.
            Robolectric.buildActivity(Activity.class).setup();
            // At least one check-in is required, since the count is not expected to be exact.
            Wait.until(() -> server.checkIns().size() >= 1);
            assertTrue(LaunchTracker.Companion.getInstance().getLaunches() > launches);
        } finally {
            server.stop();
            // After the server stops, the URL goes back to the same fixed loopback address the
            // other tests use.
            System.setProperty("seer.api.url", "http://127.0.0.1:9");
        }
    }
}
