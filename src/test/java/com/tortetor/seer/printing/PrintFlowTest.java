/*
 * Runs the print flow hosted by PrintNavigationController against the print shop of a
 * ReplacementServer. The tests drive fragments through their buttons and assert on the navigation
 * destination, the designer's summary text, and the preview bitmap's size and pixels. Each test
 * gets a new server whose URL goes into the seer.api.url property, plus a cleared
 * PrintProductManager singleton, so the catalogue always loads cold; tearDown restores the
 * property's earlier value. Helpers make a red and blue photo, open the designer, tap options by
 * label in picker dialogs, confirm the placement editor, and confirm alerts. Loading runs off the
 * test's call stack, so steps idle the main looper or hand a condition to until.
 */
package com.tortetor.seer.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.tortetor.utils.Wait.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.fragment.NavHostFragment;

import com.tortetor.billing.ShopifyPurchaseActivity;
import com.tortetor.seer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import stubs.server.ReplacementServer;

/** The print flow from the image viewer's print button, against the replacement server's print shop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintFlowTest {
    /**
     * Captured when the test instance is made, before setUp overwrites the property; it is put
     * back in tearDown and used by one test as the address to reach.
     */
    private final String apiUrl = System.getProperty("seer.api.url", "");
    private ReplacementServer server;
    private PrintNavigationController host;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        System.setProperty("seer.api.url", server.url());
        // the catalogue is a process-wide singleton: every test starts from a cold app
        Field instance = PrintProductManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Writes null into the static field, so the next
        // PrintProductManager.Companion.getInstance() call does not get the previous test's
        // catalogue.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
        System.setProperty("seer.api.url", apiUrl);
    }

    static File photo() throws Exception {
        // 400x300 is landscape at 4:3, and later size checks depend on it: resized to 2000 wide,
        // it becomes 2000x1500.
        return photo(400, 300);
    }

    /** A photo of this size: left half red, right half blue. */
    static File photo(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.RED);
        Paint p = new Paint();
        p.setColor(Color.BLUE);
        // Integer division puts the split at half the width; for 400 wide, columns 0 to 199 stay
        // red and columns 200 to 399 turn blue.
        c.drawRect(w / 2, 0, w, h, p);
        // Every call writes the same file in the app's files directory, so the most recent photo
        // replaces the earlier one.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Investigation_photo.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    private <T extends View> T view(int id) {
        return host.findViewById(id);
    }

    private int destination() {
        NavHostFragment nav = (NavHostFragment) host.getSupportFragmentManager().findFragmentById(R.id.printNavHost);
        // The id of the nav controller's current destination tells which fragment the flow is
        // showing; it fails if the host has no NavHostFragment under printNavHost.
        return nav.getNavController().getCurrentDestination().getId();
    }

    private Bitmap preview() {
        return ((BitmapDrawable) ((ImageView) view(R.id.previewFrame)).getDrawable()).getBitmap();
    }

    private String summary() {
        return ((TextView) view(R.id.summaryLabel)).getText().toString();
    }

    /** Taps the option with this label in the picker dialog that is showing. */
    private static void pick(String label) {
        // The picker must be the latest dialog and must still be showing; idling afterwards lets
        // the click's updates reach the summary and preview.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(click(dialog.getWindow().getDecorView(), label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first and stops at the first TextView whose text equals the label exactly. It
     * returns performClick's result, which is false when that view has no click listener, so
     * pick's assertion fails in that case too.
     */
    private static boolean click(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    /** Opens the print flow as SeerImageViewerActivity's print button does, and goes on to the designer. */
    private void openDesigner() throws Exception {
        openDesigner(photo());
    }

    private void openDesigner(File photo) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintNavigationController.class)
                .putExtra("imagePath", photo.getAbsolutePath());
        // The imagePath extra makes this the image viewer's entry; the splash must show the image
        // before nextPrint is pressed.
        ActivityController<PrintNavigationController> controller = Robolectric.buildActivity(PrintNavigationController.class, intent).setup();
        host = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) view(R.id.imageView)).getDrawable());
        view(R.id.nextPrint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.FragmentPrintDesign, destination());
        // a cold start: the catalogue, then the print files of the first product
        until(() -> ((ImageView) view(R.id.previewFrame)).getDrawable() != null && view(R.id.previewFrame).getAlpha() == 1.0f);
        assertEquals(View.GONE, view(R.id.loadingView).getVisibility());
    }

    private static boolean isRed(int pixel) {
        // Thresholds are loose because the photo went through JPEG; a pixel counts as red when its
        // red channel is above 180 and its blue channel is below 80.
        return Color.red(pixel) > 180 && Color.blue(pixel) < 80;
    }

    @Test
    public void designPickersChangeThePreviewAndNextOpensTheMockup() throws Exception {
        openDesigner();
        // After a cold load, the designer starts on the first product's first variant, and the
        // landscape preview comes from that print area rather than from the photo.
        assertEquals("Framed poster, Black, 12.0\"x16.0\"", summary());
        assertTrue(preview().getWidth() > preview().getHeight());
        // the frame is drawn in the variant's colour
        assertTrue(Color.red(preview().getPixel(40, preview().getHeight() / 2)) < 50);

        view(R.id.colorButton).performClick();
        pick("White");
        assertEquals("Framed poster, White, 12.0\"x16.0\"", summary());
        assertTrue(Color.red(preview().getPixel(40, preview().getHeight() / 2)) > 200);

        view(R.id.sizeButton).performClick();
        pick("18x24");
        assertEquals("Framed poster, White, 18.0\"x24.0\"", summary());

        view(R.id.typeButton).performClick();
        // Changing the type to Poster also resets the size to 12x16 and drops the colour from the
        // summary; the corner pixel then shows the photo's red half rather than a frame.
        pick("Poster");
        assertEquals("Poster, 12.0\"x16.0\"", summary());
        until(() -> view(R.id.previewFrame).getAlpha() == 1.0f);
        assertTrue(isRed(preview().getPixel(2, 2)));

        // Next: the placement editor first, then the upload, the mockup and the mockup screen
        view(R.id.nextButton).performClick();
        // The designer starts the editor for a result. The test builds the editor from that intent
        // and passes the editor's result intent back to the host with receiveResult.
        Intent editIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(PrintPhotoEditActivity.class.getName(), editIntent.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(PrintPhotoEditActivity.class, editIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.confirmButton).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(host).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        until(() -> destination() == R.id.FragmentEditPhotoScreen
                && ((ImageView) view(R.id.mockupImage)).getDrawable() != null);
        // The submission sends exactly one upload, and the mockup screen's summary gives the size
        // without inches or decimals.
        assertEquals(1, server.uploads().size());
        assertEquals("Poster, 12x16", ((TextView) view(R.id.mockupSummary)).getText().toString());

        view(R.id.orderButton).performClick();
        Intent order = shadowOf(host).getNextStartedActivity();
        assertEquals(ShopifyPurchaseActivity.class.getName(), order.getComponent().getClassName());
        // The order carries the SKU of the variant that was chosen in the designer.
        assertEquals("SEER-1-10001", order.getStringExtra("sku"));
    }

    @Test
    public void rotateTurnsThePrintAreaAndBlurRedrawsThePreview() throws Exception {
        openDesigner();
        Bitmap landscape = preview();
        assertTrue(landscape.getWidth() > landscape.getHeight());
        // the rotate control shows once the print file (can_rotate) has arrived
        assertEquals(View.VISIBLE, view(R.id.layoutButton).getVisibility());

        view(R.id.layoutButton).performClick();
        // The rotate control swaps the print area's orientation, so the same picture now gives a
        // portrait preview.
        Bitmap portrait = preview();
        assertTrue(portrait.getHeight() > portrait.getWidth());

        view(R.id.blurButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.blurView).getVisibility());
        Thread.sleep(250); // the seek bar redraws at most every 200 ms
        ((android.widget.SeekBar) view(R.id.blurSeekBar)).setProgress(0);
        // Redrawing with blur at 0 must give a bitmap different from the portrait preview captured
        // before the blur control opened.
        assertFalse(portrait.sameAs(preview()));
    }

    @Test
    public void aTallPictureStillCoversThePrintAreaWhenTurned() throws Exception {
        // A 300x600 picture is taller than the turned print area, and the preview must still take
        // the area's shape rather than the picture's.
        openDesigner(photo(300, 600));
        view(R.id.layoutButton).performClick();
        // the 12x16 print area less its frame, filled by the picture
        assertEquals(0.74, (double) preview().getWidth() / preview().getHeight(), 0.01);
    }

    @Test
    public void aFrameWithoutMarginIsDrawnOnTheWholeUnblurredPicture() throws Exception {
        openDesigner();
        // the framed poster's first variant, sold without a safe margin
        PrintProductManager.PrintProduct framed = PrintProductManager.Companion.getInstance().getProducts().get(0);
        PrintProductManager.PrintVariant v = framed.getVariants().get(0);
        // A copy of the first variant with its margin set to 0.0 and the same print file position;
        // the product is rebuilt holding only that variant.
        PrintProductManager.PrintVariant noMargin = new PrintProductManager.PrintVariant(v.getVariantId(), v.getSku(),
                v.getShopifyVariantId(), v.getColor(), v.getColorCode(), v.getSize(), v.getWidthInches(), v.getHeightInches(), 0.0);
        noMargin.setPrintFilePosition(v.getPrintFilePosition());
        PrintProductManager.Companion.getInstance().getProducts().set(0, new PrintProductManager.PrintProduct(framed.getProductId(),
                framed.getTitle(), framed.getShopifyProductId(), framed.getAllowsBulkPurchases(), java.util.Collections.singletonList(noMargin)));

        NavHostFragment nav = (NavHostFragment) host.getSupportFragmentManager().findFragmentById(R.id.printNavHost);
        ((PrintDesignFragment) nav.getChildFragmentManager().getPrimaryNavigationFragment()).setArtScale(0);
        // the whole picture, as the designer keeps it (resized to 2000 px)
        assertEquals(2000, preview().getWidth());
        assertEquals(1500, preview().getHeight());
    }

    /** Next on the designer: the placement editor, confirmed as it opens. */
    private void submit() {
        // The same steps as in the first test, without the checks on the editor.
        view(R.id.nextButton).performClick();
        Intent editIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(PrintPhotoEditActivity.class, editIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.confirmButton).performClick();
        shadowOf(host).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    /** Waits for the alert, checks its text, confirms it and waits for the designer to be usable again. */
    private void confirmAlert(String text) {
        // Waits until the newest dialog is an androidx AlertDialog that is showing, since the
        // error arrives after the network call.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text, ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the alert, the flow must return to a usable designer with Next shown and the
        // loading view gone.
        until(() -> view(R.id.nextButton).getVisibility() == View.VISIBLE && view(R.id.loadingView).getVisibility() == View.GONE);
        assertEquals(R.id.FragmentPrintDesign, destination());
    }

    @Test
    public void shopRepliesWithoutTheDesignIdOrTheMockupAreReportedAndTheDesignerKept() throws Exception {
        openDesigner();
        // a shop that answers every request with an empty object
        HttpServer shop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        shop.createContext("/", ex -> {
            // The request body is drained before the reply, and the length 2 matches the two bytes
            // of the empty object.
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        shop.start();
        try {
            // Only the submission goes to the empty shop; the finally block stops it even when an
            // assertion fails.
            System.setProperty("seer.api.url", "http://127.0.0.1:" + shop.getAddress().getPort());
            submit();
            confirmAlert("Your design could not be uploaded. Please try again.");
        } finally {
            shop.stop(0);
        }

        System.setProperty("seer.api.url", server.url());
        // The replacement server now answers the mockup path for design-1, product 71 and variant
        // 4651 with an empty object, so the upload succeeds and the mockup step fails.
        server.putFile("/printful/design/design-1/product/71/variant/4651/mockup", "application/json",
                "{}".getBytes(StandardCharsets.UTF_8));
        // This time Next alone leads to the alert, without the placement editor that submit
        // confirms.
        view(R.id.nextButton).performClick();
        confirmAlert("The mockup could not be found. Please try again.");
    }

    @Test
    public void fromTheMenuADeviceGalleryPickOpensTheDesigner() throws Exception {
        // MainActivity's "PrintYourArt" item starts the flow with no image
        host = Robolectric.buildActivity(PrintNavigationController.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        view(R.id.nextPrint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.ArEditorFragment, destination());

        view(R.id.AddSelectedImageButton).performClick();
        // The gallery is asked for a picture with ACTION_PICK. The test registers a stream for a
        // content URI with the shadow content resolver and returns that URI as the result's data.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(host.getContentResolver()).registerInputStream(picked, new FileInputStream(photo()));
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.id.FragmentPrintDesign, destination());
        // No dialog may appear on the way from the pick to the designer.
        assertNull(ShadowDialog.getLatestDialog());
        until(() -> ((ImageView) view(R.id.previewFrame)).getDrawable() != null && view(R.id.previewFrame).getAlpha() == 1.0f);
        // the picked photo, copied and resized for the designer
        assertEquals(2000, BitmapFactory.decodeFile(host.getResizedPath().toString()).getWidth());
    }

    @Test
    public void aWidePictureFromTheDeviceGalleryGoesOnToTheOrder() throws Exception {
        host = Robolectric.buildActivity(PrintNavigationController.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        view(R.id.nextPrint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        view(R.id.AddSelectedImageButton).performClick();
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/8");
        // A 640x360 picture, wider than the print area, to check that the preview follows the
        // area's shape.
        shadowOf(host.getContentResolver()).registerInputStream(picked, new FileInputStream(photo(640, 360)));
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        until(() -> ((ImageView) view(R.id.previewFrame)).getDrawable() != null && view(R.id.previewFrame).getAlpha() == 1.0f);
        // the preview keeps the print area's shape (12x16 less its margin), not the picture's
        assertEquals(1.375, (double) preview().getWidth() / preview().getHeight(), 0.01);

        view(R.id.colorButton).performClick();
        pick("White");
        view(R.id.sizeButton).performClick();
        pick("18x24");
        assertEquals("Framed poster, White, 18.0\"x24.0\"", summary());
        // Read at once, without until: changing colour and size within the product leaves the
        // preview at full alpha.
        assertEquals(1.0f, view(R.id.previewFrame).getAlpha(), 0);

        submit();
        until(() -> destination() == R.id.FragmentEditPhotoScreen
                && ((ImageView) view(R.id.mockupImage)).getDrawable() != null);

        view(R.id.orderButton).performClick();
        // The order carries the SKU of the White 18x24 variant that was picked above.
        assertEquals("SEER-71-4654", shadowOf(host).getNextStartedActivity().getStringExtra("sku"));
    }

    @Test
    public void anUnreachableShopIsReportedAndTheDesignerClosed() throws Exception {
        System.setProperty("seer.api.url", apiUrl); // the closed port
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintNavigationController.class)
                .putExtra("imagePath", photo().getAbsolutePath());
        host = Robolectric.buildActivity(PrintNavigationController.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        view(R.id.nextPrint).performClick();
        // Leaving the splash starts the catalogue load, and its failure appears as an alert.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The shop could not be reached. Please try again later.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the alert takes the flow back to the splash rather than keeping the designer.
        assertEquals(R.id.PrintSplashFragment, destination());
    }
}
