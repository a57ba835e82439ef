/*
 * Robolectric tests of the photo gallery screen: lock icons and date labels for free users,
 * selection and deletion for subscribers, thumbnail loading while the grid scrolls or shrinks, and
 * trimming of the pictures folder. Each test gets five blue photos from setUp, opens the activity
 * through openGrid or the activity builder, and waits with until for work done on background
 * threads. Several tests hold AsyncTask's serial executor with a latch so that thumbnail decodes
 * queue up behind it, then release it to check how late results are applied.
 */
package com.tortetor.seer;

import static com.tortetor.utils.Wait.until;
import static com.tortetor.seer.ScreenTestSupport.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.utils.TorteTor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class SeerGalleryTest {
    /**
     * One minute in milliseconds, used for the photos' ages.
     */
    private static final long MINUTE = 60_000L;
    private File pictures;
    private SeerGalleryActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Counting down creates seer_4 first, 5 minutes old, and seer_0 last, 1 minute old, so
        // creation order and age agree. photo sleeps 5 ms before each file, so their creation
        // times differ.
        for (int i = 4; i >= 0; i--) photo(pictures, "seer_" + i + ".jpg", Color.BLUE, (i + 1) * MINUTE);
    }

    private RecyclerView openGrid() throws Exception {
        activity = Robolectric.buildActivity(SeerGalleryActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.photo_grid);
        // Each photo is bound on its own thread: wait until every one has its label (and lock).
        until(() -> grid.getChildCount() == 5 && java.util.stream.IntStream.range(0, 5).allMatch(i -> label(grid, i).getText().length() > 0));
        return grid;
    }

    private static TextView label(RecyclerView grid, int i) {
        return grid.getChildAt(i).findViewById(R.id.dateLabel);
    }

    private static Bitmap thumbnail(RecyclerView grid, int i) {
        return ((BitmapDrawable) ((ImageView) grid.getChildAt(i).findViewById(R.id.GalleryImage)).getDrawable()).getBitmap();
    }

    private static void await(CountDownLatch latch) {
        try { latch.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Open descriptors of this process that point into the pictures folder. */
    private long openPhotos() throws Exception {
        // Canonical path, because the /proc/self/fd links resolve to real paths and an alias in
        // the folder's path would never match.
        Path folder = pictures.getCanonicalFile().toPath();
        try (java.util.stream.Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                // A descriptor can close between the listing and the read, including the one
                // Files.list uses for the directory itself; any such failure counts as not a
                // photo.
                try { return Files.readSymbolicLink(fd).startsWith(folder); } catch (Exception e) { return false; }
            }).count();
        }
    }

    @Test
    public void freeUserSeesLabelsAndTheFourthPhotoOnLocked() throws Exception {
        RecyclerView grid = openGrid();
        // Every photo is decoded by now, so zero open descriptors means each decode closed its
        // file.
        assertEquals(0, openPhotos());

        assertEquals("Today", label(grid, 0).getText().toString());
        assertEquals("Today", label(grid, 2).getText().toString());
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.lockIcon).getVisibility());
        // The first three cells are unlocked and the fourth (index 3) is locked; its date label is
        // hidden as well.
        assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.lockIcon).getVisibility());
        assertEquals(View.GONE, label(grid, 3).getVisibility());

        grid.getChildAt(3).performClick();
        Dialog message = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity returns started intents in order, so the purchase intent is taken
        // before the viewer intent below.
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchasePopupActivity.class.getName(), purchase.getComponent().getClassName());

        grid.getChildAt(1).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeerImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the tapped adapter position as imageId.
        assertEquals(1, viewer.getIntExtra("imageId", -1));
    }

    @Test
    public void subscriberDeletesAPhotoInSelectionMode() throws Exception {
        ScreenTestSupport.subscribe();
        RecyclerView grid = openGrid();
        View root = grid.getRootView();
        // A subscriber sees no lock even on the last of the five cells.
        assertEquals(View.GONE, grid.getChildAt(4).findViewById(R.id.lockIcon).getVisibility());

        root.findViewById(R.id.select_button).performClick();
        until(() -> grid.getChildAt(0).findViewById(R.id.deleteButton).getVisibility() == View.VISIBLE);
        grid.getChildAt(0).findViewById(R.id.deleteButton).performClick();

        until(() -> grid.getAdapter().getItemCount() == 4);
        // Deleting cell 0 removed seer_0, the newest photo, so the grid lists photos newest first.
        assertFalse(new File(pictures, "seer_0.jpg").exists());
    }

    @Test
    public void aCellScrolledOnBeforeItsThumbnailArrivesTakesOnlyItsOwn() throws Exception {
        // 65 more photos make 70 in all, enough for two scrolls of two screen heights each to bind
        // new positions.
        for (int i = 5; i < 70; i++) photo(pictures, "seer_" + i + ".jpg", Color.BLUE, MINUTE);
        activity = Robolectric.buildActivity(SeerGalleryActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.photo_grid);
        until(() -> grid.getChildCount() > 0);
        CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
        AtomicBoolean firstDone = new AtomicBoolean();
        try {
            // Thumbnails are decoded one after another: the cells scroll on twice, two screens at a
            // time, while the decodes of their first new places still wait.
            AsyncTask.execute(() -> await(first));
            grid.scrollBy(0, 2 * grid.getHeight());
            // The second blocker sets firstDone only after every decode queued before it has run,
            // then holds the queue again so the decodes from the second scroll stay pending.
            AsyncTask.execute(() -> { firstDone.set(true); await(second); });
            grid.scrollBy(0, 2 * grid.getHeight());
            first.countDown();
            until(firstDone::get);
            // Idling the main looper delivers whatever results the first scroll's decodes posted.
            shadowOf(Looper.getMainLooper()).idle();
            // Those decodes were for positions the cells have since left, so none of the visible
            // cells may show a thumbnail yet.
            for (int i = 0; i < grid.getChildCount(); i++) assertNull(thumbnail(grid, i));
        } finally {
            // Counting down again in finally releases both executor threads even when an assertion
            // fails, so later tests are not blocked.
            first.countDown();
            second.countDown();
        }
        // Once the queue is free, the second scroll's decodes reach the cells that own them.
        until(() -> IntStream.range(0, grid.getChildCount()).allMatch(i -> thumbnail(grid, i) != null));
    }

    @Test
    public void subscriberDeletesAllWhileThumbnailsAreStillLoading() throws Exception {
        ScreenTestSupport.subscribe();
        RecyclerView grid = openGrid();
        View root = grid.getRootView();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on a decode thread would not fail the test by itself, so the default handler
        // records it; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        CountDownLatch queue = new CountDownLatch(1);
        AtomicBoolean done = new AtomicBoolean();
        try {
            // The cells are bound again for selection; their decodes wait until all are deleted.
            AsyncTask.execute(() -> await(queue));
            root.findViewById(R.id.select_button).performClick();
            until(() -> !grid.isLayoutRequested());
            root.findViewById(R.id.selection_indicator).performClick();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // This marker runs only after every decode queued before it, so done means the stale
            // decodes for deleted files have all finished.
            AsyncTask.execute(() -> done.set(true));
            queue.countDown();
            until(done::get);
        } finally {
            queue.countDown();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash.get());
        assertEquals(0, grid.getAdapter().getItemCount());
        assertFalse(new File(pictures, "seer_4.jpg").exists());
    }

    @Test
    public void subscriberSelectsBeforeThePhotosHaveLoaded() throws Exception {
        ScreenTestSupport.subscribe();
        // The activity is resumed but not yet visible, so the grid has not been laid out when
        // selection mode is switched on.
        ActivityController<SeerGalleryActivity> controller = Robolectric.buildActivity(SeerGalleryActivity.class).create().start().resume();
        controller.get().findViewById(R.id.select_button).performClick();
        controller.visible();
        RecyclerView grid = controller.get().findViewById(R.id.photo_grid);
        // The cells laid out afterwards must come up already in selection mode, with delete
        // buttons showing.
        until(() -> grid.getChildCount() == 5 && grid.getChildAt(0).findViewById(R.id.deleteButton).getVisibility() == View.VISIBLE);
    }

    @Test
    public void trimmerKeepsAtMost120PhotosTenAtATime() throws Exception {
        for (int i = 0; i < 130; i++) {
            // The 2 ms gap gives each empty file its own creation time, all later than the five
            // seer photos.
            Thread.sleep(2);
            assertTrue(new File(pictures, "bulk" + i + ".jpg").createNewFile());
        }
        // 135 is the five photos from setUp plus 130 bulk files.
        assertEquals(135, TorteTor.listPhotos(RuntimeEnvironment.getApplication()).size());

        SeerGalleryFragment.trimmer.trim(RuntimeEnvironment.getApplication());
        // One trim deletes ten files: 135 becomes 125.
        assertEquals(125, TorteTor.listPhotos(RuntimeEnvironment.getApplication()).size());
        SeerGalleryFragment.trimmer.trim(RuntimeEnvironment.getApplication());
        SeerGalleryFragment.trimmer.trim(RuntimeEnvironment.getApplication());
        // The second trim removes the last five over the limit (125 to 120); the third finds none
        // to remove.
        assertEquals(120, TorteTor.listPhotos(RuntimeEnvironment.getApplication()).size());
        // the oldest go first
        assertFalse(new File(pictures, "seer_0.jpg").exists());
        // The five seer photos and bulk0 to bulk9 are the oldest fifteen and went; the newest bulk
        // file stays.
        assertTrue(new File(pictures, "bulk129.jpg").exists());
    }
}
