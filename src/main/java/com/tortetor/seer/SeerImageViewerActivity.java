/*
 * Shows one image from the app's readable photo list full screen. From there the user can swipe,
 * share or save a watermarked copy, print it, or report it. onCreate loads the list, takes the
 * start position from the imageId extra and wires the buttons to static handlers that receive the
 * activity as a parameter. currentIndex and imagePath are the shared state: swipes move both,
 * reporting reads currentIndex, and printing and watermarking read imagePath. Every share and save
 * path goes through createWatermarkedFile. Reporting greys the image on screen and, through
 * ReportSaveCallback, in its file once the request ends.
 */
package com.tortetor.seer;

import kotlin.Unit;

import crypto.CryptoHelper;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.tortetor.authentication.LoginActivity;
import com.tortetor.community.ShareExperienceActivity;
import com.tortetor.seer.printing.PrintNavigationController;
import com.tortetor.ui.ZoomableImageView;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.StoredFileInfo;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import reusableui.ReportDialog;

public final class SeerImageViewerActivity extends Activity {
    private ZoomableImageView imageView;
    private ImageView backButton;
    private ImageView menuButton;
    private ImageView reportButton;
    private ImageView printButton;
    /**
     * Path of the bitmap last shown. It is set in onCreate and on each swipe, and read by printing
     * and watermarking.
     */
    private String imagePath;
    /**
     * Position in mediaItems of the shown image. It starts at the imageId extra.
     */
    private int currentIndex;
    /**
     * Holds StoredFileInfo entries. loadMediaItems replaces the whole list.
     */
    private ArrayList mediaItems = new ArrayList();

    /**
     * These static handlers take the activity explicitly and are attached as lambdas in onCreate,
     * showShareMenu and showReportDialog.
     */
    private static final void onBackClicked(SeerImageViewerActivity this$0, View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.finish();
    }

    private static final void onMenuClicked(SeerImageViewerActivity this$0, View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.showShareMenu();
    }

    private static final void onReportClicked(SeerImageViewerActivity this$0, View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.showReportDialog();
    }

    private static final void onPrintClicked(SeerImageViewerActivity this$0, View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.openPrintScreen();
    }

    /**
     * Moves by direction and shows the item at the new index. The first test blocks going back
     * from index 0: at index 0 with direction -1 nothing happens, while at index 1 with -1 the
     * index becomes 0 and item 0 is decoded.
     */
    private static final void onSwipe(SeerImageViewerActivity this$0, int direction) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");

        // Non-subscribers may only browse the first three images
        if ((this$0.currentIndex > 0 || direction >= 0)
                && (TorteTor.isSubscribed() || this$0.currentIndex < 3)
                && this$0.currentIndex < this$0.mediaItems.size()) {

            // The index changes before loading, and imagePath is assigned inside the decode call,
            // so both refer to the new item.
            this$0.currentIndex += direction;

            try {
                Bitmap bm = BitmapFactory.decodeFile(this$0.imagePath = ((StoredFileInfo)this$0.mediaItems.get(this$0.currentIndex)).file.getAbsolutePath());
                ZoomableImageView zoomView = this$0.imageView;
                Intrinsics.checkNotNull(zoomView);
                zoomView.setImageBitmapAndPresent(bm);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Runs on the UI thread after the watermarked file has been written. On success, the callback
     * passed with the message finishes the activity through finishAfterSave.
     */
    private static final void saveToGalleryTask(SeerImageViewerActivity this$0, String path) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");

        try {
            TorteTor.saveImageToGallery(this$0, path);
            TorteTor.showMessageWithCallback(this$0, "SavedToCameraRoll", () -> finishAfterSave(this$0));
        } catch (IOException e) {
            // A full disk is recognised by ENOSPC in the exception text and gets its own message
            // with no error report. Any other failure shows SaveFailed and is reported.
            if (StringsKt.contains(e.toString(), "ENOSPC", false)) {
                TorteTor.showMessage(this$0, "OutOfSpaceError");
            } else {
                TorteTor.showMessage(this$0, "SaveFailed");
                TorteTor.sendErrorReport(this$0, e, "Error saving Seer image");
            }
        } catch (IllegalStateException e) {
            TorteTor.showMessage(this$0, "SaveFailed");
            TorteTor.sendErrorReport(this$0, e, "Error saving Seer image");
        } catch (Exception e) {
            TorteTor.showMessage(this$0, "SaveFailed");
            TorteTor.sendErrorReport(this$0, e, "Error saving Seer image");
        }

    }

    private static final void finishAfterSave(SeerImageViewerActivity this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.finish();
    }

    private static final void onShareOptionSelected(BottomSheetDialog $dialog, SeerImageViewerActivity this$0, View it) {
        Intrinsics.checkNotNullParameter($dialog, "$dialog");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        $dialog.dismiss();
        this$0.shareExperience();
    }

    private static final void onSaveToDeviceSelected(BottomSheetDialog $dialog, SeerImageViewerActivity this$0, View it) {
        Intrinsics.checkNotNullParameter($dialog, "$dialog");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        $dialog.dismiss();
        this$0.shareImageFile();
    }

    private static final void onSaveToGallerySelected(BottomSheetDialog $dialog, SeerImageViewerActivity this$0, View it) {
        Intrinsics.checkNotNullParameter($dialog, "$dialog");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        $dialog.dismiss();
        this$0.saveToGallery();
    }

    private static final void onMenuCancelled(BottomSheetDialog $dialog, View it) {
        Intrinsics.checkNotNullParameter($dialog, "$dialog");
        $dialog.dismiss();
    }

    /**
     * Each report handler sends its own reason string with the hash captured when the dialog was
     * built, then closes the dialog.
     */
    private static final void onNudityReport(SeerImageViewerActivity this$0, String idHash, ReportDialog $dialog, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(idHash, "$finalHash");
        Intrinsics.checkNotNullParameter($dialog, "$dialog");
        this$0.reportImage("nudity", idHash);
        $dialog.dismiss();
    }

    private static final void onIllegalActivityReport(SeerImageViewerActivity this$0, String idHash, ReportDialog $dialog, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(idHash, "$finalHash");
        Intrinsics.checkNotNullParameter($dialog, "$dialog");
        this$0.reportImage("illegalActivities", idHash);
        $dialog.dismiss();
    }

    private static final void onViolenceReport(SeerImageViewerActivity this$0, String idHash, ReportDialog $dialog, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(idHash, "$finalHash");
        Intrinsics.checkNotNullParameter($dialog, "$dialog");
        this$0.reportImage("violence", idHash);
        $dialog.dismiss();
    }

    private static final void onSuicideReport(SeerImageViewerActivity this$0, String idHash, ReportDialog $dialog, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(idHash, "$finalHash");
        Intrinsics.checkNotNullParameter($dialog, "$dialog");
        // The reason sent is suicideOrSelfHarm, while the dialog lists this option under the key
        // Suicide.
        this$0.reportImage("suicideOrSelfHarm", idHash);
        $dialog.dismiss();
    }

    private static final void onRacismReport(SeerImageViewerActivity this$0, String idHash, ReportDialog $dialog, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(idHash, "$finalHash");
        Intrinsics.checkNotNullParameter($dialog, "$dialog");
        this$0.reportImage("racism", idHash);
        $dialog.dismiss();
    }

    private static final void onCopyrightReport(SeerImageViewerActivity this$0, String idHash, ReportDialog $dialog, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(idHash, "$finalHash");
        Intrinsics.checkNotNullParameter($dialog, "$dialog");
        this$0.reportImage("copyright", idHash);
        $dialog.dismiss();
    }

    private static final void onOtherReport(SeerImageViewerActivity this$0, String idHash, ReportDialog $dialog, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(idHash, "$finalHash");
        Intrinsics.checkNotNullParameter($dialog, "$dialog");
        this$0.reportImage("other", idHash);
        $dialog.dismiss();
    }

    /**
     * The current item's source goes with the request. The grey replacement and the thanks message
     * appear before any response arrives.
     */
    public final void reportImage(String reason, String hash) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        Intrinsics.checkNotNullParameter(hash, "hash");
        // All three lookups use currentIndex as it stands when the option is tapped.
        String[] files = new String[]{((StoredFileInfo)this.mediaItems.get(this.currentIndex)).source};
        File file = ((StoredFileInfo)this.mediaItems.get(this.currentIndex)).file;
        Bitmap bitmap = BitmapFactory.decodeFile(((StoredFileInfo)this.mediaItems.get(this.currentIndex)).file.getAbsolutePath());
        // Same dimensions as the original, so the replacement fills the view the same way. A file
        // that cannot be decoded has none; its replacement takes the view's.
        Bitmap newImage = Bitmap.createBitmap(bitmap != null ? bitmap.getWidth() : this.imageView.getWidth(), bitmap != null ? bitmap.getHeight() : this.imageView.getHeight(), Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(newImage, "createBitmap(oldImage.wi\u2026 Bitmap.Config.ARGB_8888)");
        // The reported image is replaced by a plain grey one
        (new Canvas(newImage)).drawColor(Color.GRAY);
        // runOnUiThread runs this at once when already on the UI thread, and otherwise posts it
        // there.
        this.runOnUiThread(() -> {
            showReplacementImage(this, newImage);
        });
        TorteTor.showMessage(this, "ThanksForFeedback");
        // The path joins hash and reason: hash h with nudity gives /seer/report/h/nudity. The
        // callback writes the grey bitmap over the local file whichever way the request ends, so
        // the image stays replaced when reloaded.
        TorteTor.sendPost("/seer/report/" + hash + "/" + reason, null, files, this, new ReportSaveCallback(file, newImage));
    }

    private static final void showReplacementImage(SeerImageViewerActivity this$0, Bitmap $newImage) {
        AppCompatImageView view = this$0.imageView;
        Intrinsics.checkNotNull(view);
        view.setImageBitmap($newImage);
    }

    /**
     * Replaces mediaItems with a fresh list. onCreate calls it before reading the index, so
     * imageId indexes this list.
     */
    public final Unit loadMediaItems() {
        ArrayList photos = TorteTor.getReadablePhotosList(this);
        Intrinsics.checkNotNullExpressionValue(photos, "getReadablePhotosList(th\u2026@SeerImageViewerActivity)");
        this.mediaItems = photos;
        return Unit.INSTANCE;
    }

    public final void openPrintScreen() {
        Intent launchIntent = new Intent(this, PrintNavigationController.class);
        // imagePath is the image last shown, so after swipes the print screen receives the
        // swiped-to image.
        launchIntent.putExtra("imagePath", this.imagePath);
        this.startActivity(launchIntent);
    }

    public final void saveToGallery() {
        // The watermarked file is written on the calling thread. Only the gallery save and its
        // messages are handed to the UI thread.
        String path = this.createWatermarkedFile().getAbsolutePath();
        this.runOnUiThread(() -> {
            saveToGalleryTask(this, path);
        });
    }

    public final void showShareMenu() {
        View v = LayoutInflater.from(this).inflate(R.layout.shareMenuSheet, null);
        BottomSheetDialog bs = new BottomSheetDialog(this, R.style.dialogTheme);
        bs.setContentView(v);
        View option = bs.findViewById(R.id.shareExperienceOption);
        Intrinsics.checkNotNull(option);
        // Each option dismisses the sheet before acting.
        option.setOnClickListener(view -> onShareOptionSelected(bs, this, view));
        option = bs.findViewById(R.id.shareFileOption);
        Intrinsics.checkNotNull(option);
        option.setOnClickListener(view -> onSaveToDeviceSelected(bs, this, view));
        View saveOption = bs.findViewById(R.id.saveToGalleryOption);
        Intrinsics.checkNotNull(saveOption);
        // The gallery option is shown whatever the layout default is.
        saveOption.setVisibility(View.VISIBLE);
        saveOption.setOnClickListener(view -> onSaveToGallerySelected(bs, this, view));
        option = bs.findViewById(R.id.cancelOption);
        Intrinsics.checkNotNull(option);
        option.setOnClickListener(view -> onMenuCancelled(bs, view));
        bs.show();
    }

    public final void shareExperience() {
        // Without a login the user is sent to LoginActivity and nothing is exported.
        if (!TorteTor.isLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            int animation = R.anim.transition;
            // The same transition animation is used for both entering and exiting.
            ActivityOptions options = ActivityOptions.makeCustomAnimation(this.getApplicationContext(), animation, animation);
            this.startActivity(intent, options.toBundle());
        } else {
            File watermarked = this.createWatermarkedFile();
            // File.toURI gives a file: URI string, so the extra named photoAbsolutePath holds a
            // URI rather than a plain path.
            String path = watermarked.toURI().toString();
            Intrinsics.checkNotNullExpressionValue(path, "watermarked.toURI().toString()");
            Intent intent = new Intent(this, ShareExperienceActivity.class);
            intent.putExtra("photoAbsolutePath", path);
            int animation = R.anim.transition;
            this.startActivity(intent, ActivityOptions.makeCustomAnimation(this.getApplicationContext(), animation, animation).toBundle());
        }

    }

    public final void shareImageFile() {
        // Shares the same fixed export file that the other share and save paths write.
        TorteTor.sharePhoto(this, this.createWatermarkedFile().getAbsolutePath());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.seerImageViewer);
        this.getWindow().setNavigationBarColor(this.getColor(R.color.navigationBar));
        // Must run before currentIndex is used, since every lookup indexes mediaItems.
        this.loadMediaItems();
        this.backButton = this.findViewById(R.id.backButton);
        Intrinsics.checkNotNull(this.backButton);
        this.backButton.setOnClickListener(v -> onBackClicked(this, v));
        this.menuButton = this.findViewById(R.id.menuButton);
        Intrinsics.checkNotNull(this.menuButton);
        this.menuButton.setOnClickListener(v -> onMenuClicked(this, v));
        this.reportButton = this.findViewById(R.id.reportButton);
        Intrinsics.checkNotNull(this.reportButton);
        this.reportButton.setOnClickListener(v -> onReportClicked(this, v));
        this.printButton = this.findViewById(R.id.printButton);
        Intrinsics.checkNotNull(this.printButton);
        this.printButton.setOnClickListener(v -> onPrintClicked(this, v));
        // Printing is hidden unless the seerPrinting flag is on.
        if (!TorteTor.isFeatureEnabled("seerPrinting", false)) {
            Intrinsics.checkNotNull(this.printButton);
            this.printButton.setVisibility(View.GONE);
        }

        this.imageView = this.findViewById(R.id.imageView);
        Bundle bundle = this.getIntent().getExtras();
        // Throws if the activity was started with no extras. getInt returns 0 when imageId is
        // absent from extras that do exist.
        Intrinsics.checkNotNull(bundle);
        this.currentIndex = bundle.getInt("imageId");

        // An index outside the list throws here and closes the viewer. A file that BitmapFactory
        // cannot decode yields null, which is passed to the view rather than closing.
        try {
            File imageToLoad = ((StoredFileInfo)this.mediaItems.get(this.currentIndex)).file;
            Bitmap bitmap = BitmapFactory.decodeFile(this.imagePath = imageToLoad.getAbsolutePath());
            AppCompatImageView view = this.imageView;
            Intrinsics.checkNotNull(view);
            view.setImageBitmap(bitmap);

        } catch (Exception e) {
            this.finish();
        }

        ZoomableImageView zoomView = this.imageView;
        Intrinsics.checkNotNull(zoomView);
        // The zoom view gets the start position and the list size, capped at 3 for
        // non-subscribers. For example, 10 photos give 10 for a subscriber and 3 otherwise, and 2
        // photos give 2 either way.
        zoomView.currentIndex = this.currentIndex;
        Intrinsics.checkNotNull(zoomView);
        zoomView.listSize = this.mediaItems.size();
        if (!TorteTor.isSubscribed()) {
            Intrinsics.checkNotNull(zoomView);
            zoomView.listSize = Math.min(3, this.mediaItems.size());
        }

        Intrinsics.checkNotNull(zoomView);
        zoomView.setSwipeHandler(direction -> onSwipe(this, direction));
    }

    /**
     * Renders the current image plus watermark into a fixed 1280x720 JPEG. The source is stretched
     * to fill that size whatever its aspect ratio; one that cannot be decoded leaves it blank.
     */
    public final File createWatermarkedFile() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inScaled false keeps the watermark at its pixel size instead of scaling it by screen
        // density. Only the watermark decode uses these options.
        opts.inScaled = false;
        Bitmap imageBitmap = BitmapFactory.decodeFile("" + this.imagePath);
        Bitmap watermarkImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.watermark, opts);
        Bitmap output = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(output, "createBitmap(1280, 720, Bitmap.Config.ARGB_8888)");
        Paint paint = new Paint();
        Canvas canvasToDrawOn = new Canvas(output);
        // The source rect covers the whole image and the target the whole output, so a 4000x3000
        // photo is squeezed to 1280x720.
        if (imageBitmap != null) canvasToDrawOn.drawBitmap(imageBitmap, new Rect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight()), new Rect(0, 0, output.getWidth(), output.getHeight()), paint);
        // Watermark in the top-left corner, semi-transparent, keeping its aspect ratio
        paint.setAlpha(102);
        // The width is a 4.5th of the output: 1280 / 4.5 = 284.4, truncated to 284. The height
        // follows the watermark's ratio, so a 400x100 watermark gives 284 * 0.25 = 71. Alpha 102
        // of 255 is 40% opacity.
        int watermarkWidth = (int)((double)output.getWidth() / 4.5D);
        int watermarkHeight = (int)((double)watermarkWidth * ((double)watermarkImage.getHeight() / (double)watermarkImage.getWidth()));
        canvasToDrawOn.drawBitmap(watermarkImage, new Rect(0, 0, watermarkImage.getWidth(), watermarkImage.getHeight()), new Rect(0, 0, watermarkWidth, watermarkHeight), paint);
        File exportFile = null;
        // Prefers the app's external Pictures directory and falls back to internal files when
        // storage is not mounted. The name is fixed, so each export overwrites the last.
        if (TorteTor.isExternalStorageMounted()) {
            File picturesDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            exportFile = new File(picturesDir, "seerexport.jpg");
        }

        if (!TorteTor.isExternalStorageMounted() || exportFile == null) {
            File filesDir = this.getFilesDir();
            exportFile = new File(filesDir, "seerexport.jpg");
        }

        // A failed write is only printed, and the File is returned anyway, so callers get the path
        // whether or not it was written.
        try (FileOutputStream fileStream = new FileOutputStream(exportFile)) {
            output.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
            fileStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exportFile;
    }

    public final void showReportDialog() {
        // The report hash comes from the current file's name, not its contents.
        String filename = ((StoredFileInfo)this.mediaItems.get(this.currentIndex)).file.getName();
        Intrinsics.checkNotNullExpressionValue(filename, "imagesInGallery[currentMediaId].file.name");
        filename = StringsKt.replace(filename, ".mp4", "", false);
        // A split with limit 0 keeps every piece, including the empty ones that the block below
        // trims from the end.
        List<String> split = (new Regex("_")).split(filename, 0);
        List<String> trimmed;
        // Drops trailing empty segments
        trimmed: {
            if (!split.isEmpty()) {
                ListIterator<String> iterator = split.listIterator(split.size());

                while (iterator.hasPrevious()) {
                    if (iterator.previous().length() != 0) {
                        // After previous(), nextIndex() is that element's position, so adding 1
                        // gives the count to keep. For example, a_b_c_ splits to a, b, c and an
                        // empty piece, and 3 pieces are kept.
                        trimmed = CollectionsKt.take(split, iterator.nextIndex() + 1);
                        break trimmed;
                    }
                }
            }

            // Reached when the list is empty or every piece is empty.
            trimmed = CollectionsKt.emptyList();
        }

        String[] parts = trimmed.toArray(new String[0]);
        // Only names with at least three pieces give a hash, taken from the second piece. a_b_c
        // hashes b, while a_b gives an empty string, which leaves an empty hash segment in the
        // report path.
        String idHash = parts.length >= 3 ? CryptoHelper.helper.hash(parts[1]) : "";
        ReportDialog dialog = new ReportDialog(this, R.style.dialogTheme);
        dialog.setCancelable(true);
        dialog.addOption("nudity", view -> onNudityReport(this, idHash, dialog, view));
        dialog.addOption("illegalActivities", view -> onIllegalActivityReport(this, idHash, dialog, view));
        dialog.addOption("violence", view -> onViolenceReport(this, idHash, dialog, view));
        dialog.addOption("Suicide", view -> onSuicideReport(this, idHash, dialog, view));
        dialog.addOption("racism", view -> onRacismReport(this, idHash, dialog, view));
        dialog.addOption("copyright", view -> onCopyrightReport(this, idHash, dialog, view));
        dialog.addOption("other", view -> onOtherReport(this, idHash, dialog, view));
        dialog.show();
    }
}
