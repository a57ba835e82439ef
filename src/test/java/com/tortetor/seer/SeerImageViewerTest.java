/*
 * Robolectric tests of the full-screen photo viewer: swiping limits, watermarked share and save,
 * reporting with upload and greying, login before sharing an experience, and the print button.
 * Each test starts the replacement backend, which also clears the static session, and writes five
 * single-colour photos into the files folder. open starts the viewer at an index, shown finds
 * which colour is displayed, and menuOption picks an entry from the menu dialog.
 * MediaStoreProvider takes the place of the system media store so a saved copy can be decoded
 * afterwards.
 */
package com.tortetor.seer;

import static com.tortetor.utils.Wait.until;
import static com.tortetor.seer.ScreenTestSupport.photo;
import static com.tortetor.seer.ScreenTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tortetor.authentication.LoginActivity;
import com.tortetor.community.ShareExperienceActivity;
import com.tortetor.seer.printing.PrintNavigationController;
import com.tortetor.ui.ZoomableImageView;
import com.tortetor.utils.TorteTor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeerImageViewerTest {
    /**
     * The colour at each index identifies which photo the viewer is showing.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA};
    private ReplacementServer server;
    private File files;

    @Before
    public void setUp() throws Exception {
        server = ScreenTestSupport.startServer();
        files = RuntimeEnvironment.getApplication().getFilesDir();
        // Counting down creates seer_word4 first, oldest, and seer_word0 last, so index 0 is
        // seer_word0 (red) when photos are listed newest first.
        for (int i = COLORS.length - 1; i >= 0; i--) photo(files, "seer_word" + i + "_1.jpg", COLORS[i], (i + 1) * 60_000L);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SeerImageViewerActivity open(int imageId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeerImageViewerActivity.class).putExtra("imageId", imageId);
        return Robolectric.buildActivity(SeerImageViewerActivity.class, intent).setup().get();
    }

    /**
     * A down at fromX and an up at toX 100 ms later, both at y 300; 500 to 100 moves forward, 100
     * to 500 moves back.
     */
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    private static int shown(SeerImageViewerActivity viewer) {
        Bitmap bitmap = ((BitmapDrawable) ((ZoomableImageView) viewer.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        for (int i = 0; i < COLORS.length; i++) {
            // JPEG compression shifts colours, so each channel may differ by up to 39; a pure red
            // centre pixel matches index 0.
            if (Math.abs(Color.red(pixel) - Color.red(COLORS[i])) < 40 && Math.abs(Color.green(pixel) - Color.green(COLORS[i])) < 40
                    && Math.abs(Color.blue(pixel) - Color.blue(COLORS[i])) < 40) return i;
        }
        // No colour within tolerance gives -1, which fails any expected index.
        return -1;
    }

    private static void menuOption(SeerImageViewerActivity viewer, int option) {
        viewer.findViewById(R.id.menuButton).performClick();
        // The option is looked up in the menu dialog just opened, not in the activity.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
    }

    @Test
    public void swipesStopAtTheThirdPhotoForFreeUsersOnly() {
        SeerImageViewerActivity viewer = open(0);
        View image = viewer.findViewById(R.id.imageView);
        assertEquals(0, shown(viewer));
        // Four forward swipes from index 0 stop at index 2, the third photo, for a free user.
        for (int i = 0; i < 4; i++) swipe(image, 500, 100);
        assertEquals(2, shown(viewer));
        swipe(image, 100, 500);
        assertEquals(1, shown(viewer));

        ScreenTestSupport.subscribe();
        SeerImageViewerActivity subscriber = open(0);
        // Six swipes run past the last index, so reaching 4 shows the subscriber is stopped only
        // by the end of the list.
        for (int i = 0; i < 6; i++) swipe(subscriber.findViewById(R.id.imageView), 500, 100);
        assertEquals(4, shown(subscriber));
    }

    @Test
    public void shareAndSaveToGalleryUseTheWatermarkedExport() throws Exception {
        // Registered under the media store's authority, so inserts and openFile calls for saved
        // images reach this provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        SeerImageViewerActivity viewer = open(1);

        menuOption(viewer, R.id.shareFileOption);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the export file, not the photo itself.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("seerexport.jpg"));
        // Exporting did not add a photo: the readable list still holds five.
        assertEquals(COLORS.length, TorteTor.getReadablePhotosList(viewer).size());

        menuOption(viewer, R.id.saveToGalleryOption);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog saved = ShadowDialog.getLatestDialog();
        assertTrue(withText(saved.getWindow().getDecorView(), "Saved to your camera roll.") != null);
        ((androidx.appcompat.app.AlertDialog) saved).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
        Bitmap copy = BitmapFactory.decodeFile(media.saved.getAbsolutePath());
        // The source photo is only 64 pixels wide, so the 1280 wide copy is the export, not the
        // original.
        assertEquals(1280, copy.getWidth());
    }

    @Test
    public void reportUploadsThePhotoAndGreysIt() throws Exception {
        SeerImageViewerActivity viewer = open(2);
        viewer.findViewById(R.id.reportButton).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TorteTor.getLocalizedString(viewer, "nudity")).performClick();

        until(() -> server.uploads().size() == 1);
        // The report path carries the hash of the word segment of the file name, seer_word2_1.jpg
        // giving word2.
        String hash = crypto.CryptoHelper.INSTANCE.hash("word2");
        assertTrue(server.requests().contains("POST /seer/report/" + hash + "/nudity"));
        File reported = new File(files, "seer_word2_1.jpg");
        until(() -> {
            Bitmap b = BitmapFactory.decodeFile(reported.getAbsolutePath());
            int p = b.getPixel(5, 5);
            // A grey near 0x88 with red equal to blue shows the reported file was rewritten; it
            // was blue before.
            return Math.abs(Color.red(p) - 0x88) < 8 && Color.red(p) == Color.blue(p);
        });
    }

    @Test
    public void anUnreadablePhotoCanStillBeSavedAndReported() throws Exception {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Age 0 and written last, this sixth photo is the newest and so is index 0, which the
        // viewer opens below.
        File broken = photo(files, "seer_word9_1.jpg", Color.BLACK, 0);
        java.nio.file.Files.write(broken.toPath(), "not a picture".getBytes());
        SeerImageViewerActivity viewer = open(0);

        menuOption(viewer, R.id.saveToGalleryOption);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Saving still produces a 1280 wide export when the photo cannot be decoded.
        assertEquals(1280, BitmapFactory.decodeFile(media.saved.getAbsolutePath()).getWidth());

        viewer.findViewById(R.id.reportButton).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TorteTor.getLocalizedString(viewer, "other")).performClick();
        // After the report upload the broken file decodes, so it was rewritten as a valid image.
        until(() -> server.uploads().size() == 1 && BitmapFactory.decodeFile(broken.getAbsolutePath()) != null);
    }

    @Test
    public void shareExperienceAsksForLoginFirst() throws Exception {
        SeerImageViewerActivity viewer = open(0);
        menuOption(viewer, R.id.shareExperienceOption);
        assertEquals(LoginActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());

        TorteTor.saveSession("u1", "token1");
        menuOption(viewer, R.id.shareExperienceOption);
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ShareExperienceActivity.class.getName(), share.getComponent().getClassName());
        // The path extra is a file URI string, so it is converted through URI before checking the
        // file exists.
        assertTrue(new File(java.net.URI.create(share.getStringExtra("photoAbsolutePath"))).isFile());
    }

    @Test
    public void printIsOfferedOnlyWhilePrintingIsOn() throws Exception {
        assertEquals(View.GONE, open(0).findViewById(R.id.printButton).getVisibility());

        TorteTor.setBooleanAll("seerPrinting", true);
        // setBooleanAll may apply asynchronously, so the viewer is opened only once the remote
        // flag reads true.
        until(() -> TorteTor.getRemoteBoolean("seerPrinting", false));
        SeerImageViewerActivity viewer = open(3);
        viewer.findViewById(R.id.printButton).performClick();
        Intent print = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PrintNavigationController.class.getName(), print.getComponent().getClassName());
        assertEquals(new File(files, "seer_word3_1.jpg").getAbsolutePath(), print.getStringExtra("imagePath"));
    }

    /** The system's media store: keeps the one image inserted into it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by openFile and read by the tests to decode the saved copy.
         */
        File saved;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Every insert answers id 1, so openFile always receives the same URI.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 1; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The copy is written into the cache folder, where the test can decode it.
            saved = new File(getContext().getCacheDir(), "media1.jpg");
            return ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode));
        }
    }
}
