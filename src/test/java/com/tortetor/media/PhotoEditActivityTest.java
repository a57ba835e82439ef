/*
 * Drives the photo editor through Robolectric with native graphics, so bitmaps are really decoded,
 * rotated, cropped and encoded. Each test writes a solid green JPEG into the cache dir and starts
 * the editor on it through intent extras for the path and the size limits. It idles the main
 * looper so loading finishes, then taps the editor's buttons and reads the shown bitmap from the
 * crop view. The crop selection is moved with synthetic touch gestures on its corner. The saved
 * result is read back from the result intent's "file_path".
 */
package com.tortetor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tortetor.seer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The photo editor rotates, crops and saves a JPEG within its size limits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditActivityTest {

    /**
     * Assumes the crop view's drawable is a BitmapDrawable, and returns the bitmap it currently
     * displays.
     */
    private static Bitmap shown(CropView cropView) {
        return ((BitmapDrawable) cropView.getDrawable()).getBitmap();
    }

    /** Drags the selection's bottom-right corner by (dx, dy) view pixels. */
    private static void dragCorner(CropView cropView, int dx, int dy) {
        // Grabs a point 5 px inside the corner, in view coordinates: the selection rectangle is
        // offset by the image rectangle's top-left.
        float x = cropView.imageRect.left + cropView.selectionRect.right - 5;
        float y = cropView.imageRect.top + cropView.selectionRect.bottom - 5;
        // All three events share one down time and are 10 ms apart, so the view receives them as a
        // single down, move, up gesture.
        long t = SystemClock.uptimeMillis();
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void rotatesCropsAndSavesWithinLimits() throws Exception {
        // The photo is 400 wide and 300 tall, so a single rotation must swap it to 300 by 400.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.GREEN);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditActivity.class)
                .putExtra("imagePath", file.getAbsolutePath())
                .putExtra("max_image_size", 120)
                .putExtra("max_file_size", 1500);
        Activity activity = Robolectric.buildActivity(PhotoEditActivity.class, intent).setup().get();
        // Runs the work the editor posted while loading, so the crop view holds the image before
        // any button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        CropView cropView = activity.findViewById(R.id.cropView);

        activity.findViewById(R.id.rotateButton).performClick();
        assertEquals(300, shown(cropView).getWidth());
        assertEquals(400, shown(cropView).getHeight());

        activity.findViewById(R.id.cropButton).performClick();
        assertTrue(cropView.cropping);
        int w = cropView.selectionRect.width();
        int h = cropView.selectionRect.height();
        // Cropping starts with the selection as wide as the displayed image. The widths and
        // heights below are view pixels.
        assertEquals(cropView.imageRect.width(), w);

        // a selection more than twice as tall as wide is refused
        dragCorner(cropView, -w * 3 / 4, 0);
        activity.findViewById(R.id.applyCropButton).performClick();
        assertEquals(400, shown(cropView).getHeight());

        // The refused crop keeps the selection, so this drag brings it to w/2 wide and h/2 tall:
        // half of 300 by 400, or 150 by 200 image pixels. The tolerance of 3 absorbs rounding
        // between view and image pixels.
        dragCorner(cropView, w / 4, -h / 2);
        activity.findViewById(R.id.applyCropButton).performClick();
        // A crop that is taken hides the apply button again.
        assertEquals(View.GONE, activity.findViewById(R.id.applyCropButton).getVisibility());
        assertEquals(150, shown(cropView).getWidth(), 3);
        assertEquals(200, shown(cropView).getHeight(), 3);

        activity.findViewById(R.id.confirmButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The saved image is 150 by 200, scaled by 120/200 = 0.6 so its longer side meets
        // max_image_size. That gives 90 by 120, and the file must also fit in 1500 bytes.
        File saved = new File(shadowOf(activity).getResultIntent().getStringExtra("file_path"));
        assertTrue(saved.length() <= 1500);
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(90, result.getWidth());
        assertEquals(120, result.getHeight());
    }

    /**
     * Unlike the first test, this sets no max_image_size extra, only the file size limit. It idles
     * the main looper before returning, as the first test does.
     */
    private static Activity editor(File file, int maxFileSize) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditActivity.class)
                .putExtra("imagePath", file.getAbsolutePath())
                .putExtra("max_file_size", maxFileSize);
        Activity activity = Robolectric.buildActivity(PhotoEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Each call overwrites the same photo.jpg in the cache dir with a solid green picture of the
     * given size.
     */
    private static File photo(int w, int h) throws Exception {
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.GREEN);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    @Test
    public void aCropThatCannotBeTakenEndsCropModeAndConfirmSaves() throws Exception {
        Activity activity = editor(photo(3, 3), 150000);
        CropView cropView = activity.findViewById(R.id.cropView);
        activity.findViewById(R.id.cropButton).performClick();
        // a quarter of a 3-pixel picture is less than a pixel: the crop is not taken
        dragCorner(cropView, -cropView.selectionRect.width() * 3 / 4, -cropView.selectionRect.height() * 3 / 4);
        activity.findViewById(R.id.applyCropButton).performClick();
        // The 3-pixel width shows the crop was not taken, and the asserts below show crop mode
        // still ended.
        assertEquals(3, shown(cropView).getWidth());
        assertEquals(View.GONE, activity.findViewById(R.id.applyCropButton).getVisibility());
        assertFalse(cropView.cropping);

        activity.findViewById(R.id.confirmButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // With the 150000-byte limit, confirm saves the uncropped 3 by 3 picture.
        assertEquals(3, BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("file_path")).getWidth());
    }

    @Test
    public void aSizeLimitNoQualityMeetsReturnsNothingAndKeepsTheEditorOpen() throws Exception {
        // No JPEG quality can bring a 400 by 300 photo under 100 bytes. The result is cancelled
        // and the editor stays open, as the test name says.
        Activity activity = editor(photo(400, 300), 100);
        activity.findViewById(R.id.confirmButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(activity.isFinishing());
    }
}
