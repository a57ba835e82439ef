/*
 * Drives the video library in BottomNavigationActivity over two recordings that setup writes into
 * the app's external movies folder, against a local replacement server. Each test starts from a
 * list that has loaded asynchronously and is ordered newest first. The tests cover playing,
 * sharing, saving, renaming and deleting one video, and check that the adapter rebinds recycled
 * rows correctly. They also check that bulk actions offer the purchase popup to a free user and
 * that they rename and delete several videos for a subscriber. Rows are built afresh through the
 * adapter, and dialogs are found through Robolectric's shadows.
 */
package com.tortetor.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.core.app.ApplicationProvider;

import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.seer.R;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.VideoItem;
import com.tortetor.utils.Wait;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.videolist.VideoListAdapter;

import stubs.server.ReplacementServer;

/** The library (BottomNavigationActivity without extras) over recordings in the movies folder. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {
    /**
     * Started once for the whole class and shared by every test.
     */
    private static ReplacementServer server;
    private File movies;
    private BottomNavigationActivity activity;
    private ListView list;

    @BeforeClass
    public static void startServer() {
        server = ReplacementServer.start();
        // Sets seer.api.url to the local server's address before any activity is built.
        System.setProperty("seer.api.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openLibrary() throws Exception {
        // Marks external storage as mounted, so that getExternalFilesDir has a movies folder to
        // return.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        movies = ApplicationProvider.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        record("Investigation0.mp4", 1_000_000L);
        // Modified at 2,000,000 ms against 1,000,000, so Investigation1 is the newer file and
        // comes first.
        record("Investigation1.mp4", 2_000_000L);
        activity = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        list = activity.findViewById(R.id.videoList);
        // The list fills asynchronously, so the test waits until both recordings show.
        Wait.until(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void listsRecordingsAndPlaysSharesSavesRenamesAndDeletesOne() throws Exception {
        View row = row(0);
        // Row 0 is the newest recording, shown without its extension.
        assertEquals("Investigation1", ((TextView) row.findViewById(R.id.FileNameLabel)).getText().toString());

        row.findViewById(R.id.FileNameLabel).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(new File(movies, "Investigation1.mp4").getAbsolutePath(), play.getStringExtra("path"));
        // The captured intent is replayed into PlaybackActivity to check that it plays the same
        // path.
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, play).setup().get();
        // The video view is the first child of the content frame.
        VideoView video = (VideoView) ((ViewGroup) playback.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(play.getStringExtra("path"), shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        row.findViewById(R.id.ShareButton).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing wraps an ACTION_SEND intent in a chooser.
        assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        // Records the scheduler threads that exist before the save, for comparison afterwards.
        Set<Thread> workers = scheduledWorkers();
        row.findViewById(R.id.SaveButton).performClick();
        // The confirmation dialog appears asynchronously.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(TorteTor.getLocalizedString(activity, "SavedToCameraRoll"), message(ShadowDialog.getLatestDialog()));
        // the save leaves no thread behind
        Wait.until(() -> workers.containsAll(scheduledWorkers()));

        row.findViewById(R.id.renameButton).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.renameInput)).setText("Beach");
        // The new name keeps the .mp4 extension, so "Beach" becomes Beach.mp4.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename takes effect only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(movies, "Beach.mp4").exists());
        assertFalse(new File(movies, "Investigation1.mp4").exists());

        activity.findViewById(R.id.editButton).performClick();
        // The edit button turns on selection mode; a single row's delete then takes effect at
        // once, with no confirmation and no waiting.
        row(0).findViewById(R.id.deleteButton).performClick();
        assertFalse(new File(movies, "Beach.mp4").exists());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aReusedRowShowsOnlyTheVideoItIsBoundToAndTheAdaptersOwnListIsKept() throws Exception {
        // At 3,000,000 ms this becomes the newest of three recordings.
        record("Investigation2.mp4", 3_000_000L);
        ArrayList<VideoItem> videos = TorteTor.listVideos(activity);
        VideoListAdapter adapter = new VideoListAdapter(activity, videos);
        // Passing the very list the adapter was built with must leave all 3 items, not empty it.
        adapter.setItems(videos);
        assertEquals(3, adapter.getCount());

        // the newest video's thumbnail arrives after its row is reused for the next video
        String newest = videos.get(0).path;
        // A 4×4 frame at time 0 gives the newest video a thumbnail to extract.
        ShadowMediaMetadataRetriever.addFrame(newest, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        View row = adapter.getView(0, null, list);
        // The row built for position 0 is reused for position 1 before that thumbnail arrives.
        ImageView icon = adapter.getView(1, row, list).findViewById(R.id.PreviewIcon);
        Wait.until(() -> TorteTor.getInstance().imageCache.getBitmap(newest) != null);
        // The thumbnail reached the cache, but the reused icon, now bound to a video that has no
        // frame, must not show it.
        assertNull(((BitmapDrawable) icon.getDrawable()).getBitmap());

        // a row collapsed for a removed video shows again for the next one
        videos.get(1).hidden = true;
        View hidden = adapter.getView(1, null, list);
        assertEquals(View.GONE, hidden.getVisibility());
        // Reusing a GONE row for a visible video has to make the row visible again.
        assertEquals(View.VISIBLE, adapter.getView(2, hidden, list).getVisibility());
    }

    @Test
    public void bulkActionsOnSeveralVideosSendAFreeUserToThePurchasePopup() {
        // The view with id emptyView holds the bulk action buttons.
        View bar = activity.findViewById(R.id.emptyView);
        activity.findViewById(R.id.selectAllButton).performClick();
        row(0).findViewById(R.id.checkButton).performClick();
        row(1).findViewById(R.id.checkButton).performClick();
        // Each of the four bulk actions on two selected videos must stop a free user at the
        // premium offer.
        for (int action : new int[] {R.id.deleteButton, R.id.saveButton, R.id.shareButton, R.id.renameButton}) {
            bar.findViewById(action).performClick();
            Dialog offer = ShadowDialog.getLatestDialog();
            assertEquals(TorteTor.getLocalizedString(activity, "BulkEditingPremiumMessage"), message(offer));
            ((androidx.appcompat.app.AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent popup = shadowOf(activity).getNextStartedActivity();
            assertEquals(PurchasePopupActivity.class.getName(), popup.getComponent().getClassName());
            assertTrue(popup.getBooleanExtra("isDark", false));
        }
        // None of the offers touched the files.
        assertTrue(new File(movies, "Investigation0.mp4").exists() && new File(movies, "Investigation1.mp4").exists());
    }

    @Test
    public void subscriberSelectsAllThenRenamesAndDeletesSeveral() throws Exception {
        // Setting the state directly makes this user a subscriber to this app.
        TorteTor.getInstance().subscriptionState = TorteTor.SubscriptionState.SUBSCRIBED_APP;
        View bar = activity.findViewById(R.id.emptyView);
        activity.findViewById(R.id.selectAllButton).performClick();
        // The top select-all button selects every video.
        activity.findViewById(R.id.selectAllTopButton).performClick();
        // select-all keeps the selection mode (and its action bar) on
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.checkButton).getVisibility());

        bar.findViewById(R.id.renameButton).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.renameInput)).setText("Trip");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Renaming two videos as "Trip" numbers them Trip_1of2 and Trip_2of2.
        assertTrue(new File(movies, "Trip_2of2.mp4").exists() && new File(movies, "Trip_1of2.mp4").exists());

        bar.findViewById(R.id.deleteButton).performClick();
        // A bulk delete asks for confirmation first, unlike the single delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Afterwards the adapter holds a single item equal to 0, and the folder is empty.
        Wait.until(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0).equals(0));
        assertEquals(0, movies.list().length);
    }

    private View row(int position) {
        // Passing no convertView builds a new row bound to the current item, so clicks act on
        // fresh views.
        return list.getAdapter().getView(position, null, list);
    }

    /** Threads of scheduled executors, running a task or waiting for one. */
    private static Set<Thread> scheduledWorkers() {
        Set<Thread> workers = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                // startsWith also matches the executor's inner classes, so a worker that is idle
                // and waiting for work is counted too.
                if (frame.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor")) workers.add(thread);
            }
        });
        return workers;
    }

    private static String message(Dialog dialog) {
        // Reads the standard message view that platform and AndroidX alert dialogs share.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void record(String name, long modified) throws IOException {
        File file = new File(movies, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Eight bytes: an 8-byte MP4 ftyp box header, enough to pass as a recording.
            out.write(new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p'});
        }
        // The modification time sets the order of the list, with the newest first.
        file.setLastModified(modified);
    }
}
