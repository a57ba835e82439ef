package com.tortetor.seer;

import static com.tortetor.utils.Wait.until;
import static com.tortetor.seer.ScreenTestSupport.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SeerGalleryTest {
    private static final long MINUTE = 60_000L;
    private File pictures;
    private SeerGalleryActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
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

    @Test
    public void freeUserSeesLabelsAndTheFourthPhotoOnLocked() throws Exception {
        RecyclerView grid = openGrid();

        assertEquals("Today", label(grid, 0).getText().toString());
        assertEquals("Today", label(grid, 2).getText().toString());
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.lockIcon).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.lockIcon).getVisibility());
        assertEquals(View.GONE, label(grid, 3).getVisibility());

        grid.getChildAt(3).performClick();
        Dialog message = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchasePopupActivity.class.getName(), purchase.getComponent().getClassName());

        grid.getChildAt(1).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeerImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("imageId", -1));
    }

    @Test
    public void subscriberDeletesAPhotoInSelectionMode() throws Exception {
        ScreenTestSupport.subscribe();
        RecyclerView grid = openGrid();
        View root = grid.getRootView();
        assertEquals(View.GONE, grid.getChildAt(4).findViewById(R.id.lockIcon).getVisibility());

        root.findViewById(R.id.select_button).performClick();
        until(() -> grid.getChildAt(0).findViewById(R.id.deleteButton).getVisibility() == View.VISIBLE);
        grid.getChildAt(0).findViewById(R.id.deleteButton).performClick();

        until(() -> grid.getAdapter().getItemCount() == 4);
        assertFalse(new File(pictures, "seer_0.jpg").exists());
    }

    @Test
    public void trimmerKeepsAtMost120PhotosTenAtATime() throws Exception {
        for (int i = 0; i < 130; i++) {
            Thread.sleep(2);
            assertTrue(new File(pictures, "bulk" + i + ".jpg").createNewFile());
        }
        assertEquals(135, TorteTor.listPhotos(RuntimeEnvironment.getApplication()).size());

        SeerGalleryFragment.trimmer.trim(RuntimeEnvironment.getApplication());
        assertEquals(125, TorteTor.listPhotos(RuntimeEnvironment.getApplication()).size());
        SeerGalleryFragment.trimmer.trim(RuntimeEnvironment.getApplication());
        SeerGalleryFragment.trimmer.trim(RuntimeEnvironment.getApplication());
        assertEquals(120, TorteTor.listPhotos(RuntimeEnvironment.getApplication()).size());
        // the oldest go first
        assertFalse(new File(pictures, "seer_0.jpg").exists());
        assertTrue(new File(pictures, "bulk129.jpg").exists());
    }
}
