/*
 * Lets the user crop, rotate and reset an image received by intent, then returns it as a
 * size-limited JPEG. onCreate loads the image from the EXTRA_STREAM string or the "imagePath"
 * file, applies its EXIF orientation, and stores the result both as originalBitmap and as
 * currentBitmap. Every edit replaces currentBitmap and redraws cropView, while originalBitmap
 * stays unchanged for reset. Whether cropView.cropping is set decides whether confirm applies the
 * selection or saves the image. Saving downscales the image to maxImageSize, lowers the JPEG
 * quality until the file fits maxFileSize, and puts the file's path in the "file_path" result
 * extra.
 */
package com.tortetor.media;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.tortetor.seer.R;

import com.tortetor.utils.TorteTor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Objects;
import java.util.Random;

public class PhotoEditActivity extends AppCompatActivity implements View.OnClickListener {
    Button confirmButton;
    Button cancelButton;
    ImageButton cropButton;
    ImageButton resetButton;
    ImageButton rotateButton;
    ImageButton cancelCropButton;
    ImageButton applyCropButton;

    public CropView cropView;
    /**
     * Unchanged oriented source that resetToOriginal copies back; currentBitmap holds every crop
     * and rotation made since.
     */
    public Bitmap originalBitmap = null;
    Bitmap currentBitmap = null;
    int rotationDegrees = 0;
    /**
     * Defaults that onCreate overwrites from the "max_file_size" and "max_image_size" extras; an
     * extra that is missing or 0 restores these values.
     */
    public int maxFileSize = 150000; // 150kb
    public int maxImageSize = 1024;
    /**
     * Read from the "fixed_resolution" extra and copied to cropView; it stays 0 when the extra is
     * absent, because getFloat returns 0 for a missing key.
     */
    public float fixedResolution = 0;

    /**
     * A scale of -1 on an axis mirrors along it, so the result has the same width and height as
     * the input.
     */
    private static Bitmap flipBitmap(Bitmap original, boolean horizontal, boolean vertical) {

        // prepare flipping transformation
        Matrix transform = new Matrix();
        transform.preScale(horizontal ? -1.0f : 1.0f, vertical ? -1.0f : 1.0f);

        // mirror the input bitmap
        return Bitmap.createBitmap(
                original, 0, 0,
                original.getWidth(), original.getHeight(),
                transform,
                true);
    }

    /**
     * createBitmap grows the output to the rotated bounds, so 90 degrees turns a 400x300 bitmap
     * into 300x400.
     */
    private static Bitmap rotateBitmap(Bitmap original, float degrees) {

        // prepare rotating transformation
        Matrix transform = new Matrix();
        transform.postRotate(degrees);

        // rotate the input bitmap
        return Bitmap.createBitmap(
                original, 0, 0,
                original.getWidth(), original.getHeight(),
                transform,
                true);
    }

    /**
     * The selection's width/height must lie in 0.5..2.0, so a 300x100 selection (ratio 3.0) or a
     * 100x300 one (0.33) is rejected.
     */
    public final float minAspectRatio = 0.5f;
    public final float maxAspectRatio = 2.0f;
    public boolean rotateHidden = false;

    /**
     * Handed to cropView.unsafeFrameAreaRate in onCreate.
     */
    public double unsafeFrameAreaRate = 0;

    /**
     * Maps the selection from view coordinates to bitmap pixels by ratio; with imageRect 500 wide,
     * a 2000-pixel-wide bitmap and selection.left 100, the crop starts at x = 100/500*2000 = 400.
     */
    public void applyCrop() {
        // check aspect ratio limits
        if (((float) cropView.selectionRect.width() / (float) cropView.selectionRect.height()) > maxAspectRatio) {
            TorteTor.showMessage(this, "SelectionTooThin");
            return;
        }
        if (((float) cropView.selectionRect.width() / (float) cropView.selectionRect.height()) < minAspectRatio) {
            TorteTor.showMessage(this, "SelectionTooThin");
            return;
        }
        // selection.left and selection.top are divided by imageRect's size without subtracting
        // imageRect's origin, so the selection is taken as relative to the image's top-left corner.
        Rect selection = cropView.selectionRect;
        Rect imageRect = cropView.imageRect;
        try {
            // A region that falls outside the bitmap or has zero size throws inside createBitmap;
            // the catch leaves currentBitmap as it was.
            Bitmap croppedBitmap = Bitmap.createBitmap(currentBitmap,
                    (int) (((float) selection.left / imageRect.width()) * currentBitmap.getWidth()),
                    (int) (((float) selection.top / imageRect.height()) * currentBitmap.getHeight()),
                    (int) (((float) selection.width() / imageRect.width()) * currentBitmap.getWidth()),
                    (int) (((float) selection.height() / imageRect.height()) * currentBitmap.getHeight())
            );
            currentBitmap = croppedBitmap;
            cropView.setImageBitmap(croppedBitmap);
        } catch (Exception e) {
        }
        // Crop mode ends and its buttons are dismissed even when the crop failed.
        cropView.cropping = false;
        resetButton.setVisibility(View.VISIBLE);
        cropButton.setVisibility(View.VISIBLE);
        rotateButton.setVisibility(rotateHidden ? View.GONE : View.VISIBLE);
        applyCropButton.setVisibility(View.GONE);
        cancelCropButton.setVisibility(View.GONE);
    }

    /**
     * Swaps the edit buttons for apply and cancel; applyCrop and resetCropMode set them back.
     */
    public void startCrop() {
        resetButton.setVisibility(View.GONE);
        cropButton.setVisibility(View.GONE);
        rotateButton.setVisibility(View.GONE);
        applyCropButton.setVisibility(View.VISIBLE);
        cancelCropButton.setVisibility(View.VISIBLE);
        cropView.toggleCropping();
    }

    /**
     * finish() without setResult, so the caller receives RESULT_CANCELED and no file path.
     */
    public void cancelCrop() {
        Log.e("PrintCrop", "Rejecting crop as cancelled");
        finish();
    }

    /**
     * Scales the longer side down to maxImageSize and keeps the aspect ratio, so 3000x2000 becomes
     * 1024x682 and 2000x3000 becomes 682x1024; smaller images are not scaled.
     */
    public void saveCroppedImage() {

        if (currentBitmap.getHeight() > maxImageSize || currentBitmap.getWidth() > maxImageSize) {
            if (currentBitmap.getWidth() >= currentBitmap.getHeight()) {
                float newWidth = maxImageSize;
                float newHeight = (int) (((float) currentBitmap.getHeight() / (float) currentBitmap.getWidth()) * ((float) maxImageSize));

                // A very wide image, such as 5000x2, gives a height of 2/5000*1024 = 0.4, which
                // truncates to 0; the method then returns with no file written and no result set.
                if (newHeight == 0 || newWidth == 0) {
                    return;
                }

                currentBitmap = Bitmap.createScaledBitmap(currentBitmap, (int) newWidth, (int) newHeight, false);
            } else {
                float newWidth = (int) (((float) currentBitmap.getWidth() / (float) currentBitmap.getHeight()) * ((float) maxImageSize));

                // A very tall image can round its width to 0 in the same way.
                if (newWidth == 0) {
                    return;
                }

                currentBitmap = Bitmap.createScaledBitmap(currentBitmap, (int) newWidth, maxImageSize, false);
            }
        }

        // The file goes in app-private storage under a random number from 0 to 9,999,999, so a
        // repeated number overwrites the earlier file.
        String outputFileName = "upload" + (new Random().nextInt(10000000)) + ".jpg";

        File outputFile = new File(this.getFilesDir(), outputFileName);
        long fileSize = 0;

        // The first attempt uses full quality; a write failure returns without finishing or
        // setting a result.
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            return;
        }
        fileSize = outputFile.length();

        float compressAmount = 100;

        // lower the JPEG quality until the file fits the size limit; when even quality 0 does
        // not fit, nothing is returned and the screen stays open, as for a failed write
        while (fileSize > maxFileSize) {
            // Quality runs 100, 90, 81, 72.9 (written as 72) and so on; the 44th pass is the first
            // written at quality 0, and the next check stops the loop.
            if ((int) compressAmount == 0) {
                return;
            }

            // Same path as before; FileOutputStream truncates it, so each pass replaces the
            // previous encoding.
            outputFile = new File(this.getFilesDir(), outputFileName);

            try {
                compressAmount *= .9f;

                try (FileOutputStream out = new FileOutputStream(outputFile)) {
                    currentBitmap.compress(Bitmap.CompressFormat.JPEG, (int) compressAmount, out);
                }
            } catch (Exception e) {
                return;
            }
            fileSize = outputFile.length();
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("file_path", outputFile.getAbsolutePath());
        setResult(RESULT_OK, returnIntent);

        Log.e("PrintCrop", "Accepting crop accepting and saving");

        finish();
    }

    /**
     * In crop mode the first confirm only applies the selection and keeps the screen open; a later
     * confirm saves.
     */
    public void confirmCrop() {
        if (cropView.cropping) {
            applyCrop();
            return;
        }

        saveCroppedImage();
    }

    /**
     * Leaves crop mode without touching the bitmap, and keeps rotate hidden when rotateHidden is
     * set.
     */
    public void resetCropMode() {
        cropView.toggleCropping();
        resetButton.setVisibility(View.VISIBLE);
        cropButton.setVisibility(View.VISIBLE);
        rotateButton.setVisibility(rotateHidden ? View.GONE : View.VISIBLE);
        applyCropButton.setVisibility(View.GONE);
        cancelCropButton.setVisibility(View.GONE);
    }

    /**
     * Drops all crops and rotations. The copy keeps later edits from reaching originalBitmap.
     */
    public void resetToOriginal() {
        currentBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, false);
        cropView.setImageBitmap(currentBitmap);
    }

    /**
     * Rotations accumulate on currentBitmap, so four presses bring back the starting orientation.
     */
    public void rotateBy90() {
        currentBitmap = rotateBitmap(currentBitmap, 90);
        cropView.setImageBitmap(currentBitmap);
    }

    /**
     * Makes two separate copies so that originalBitmap and currentBitmap never share pixel data.
     */
    public void setSourceBitmap(Bitmap b) {
        originalBitmap = b.copy(Bitmap.Config.ARGB_8888, false);
        currentBitmap = b.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override
    public void onClick(View v) {
        // cancelCropButton only leaves crop mode, while cancelButton closes the screen with no
        // result.
        int i = v.getId();
        if (i == R.id.cropButton) {
            startCrop();
        } else if (i == R.id.resetButton) {
            resetToOriginal();
        } else if (i == R.id.rotateButton) {
            rotateBy90();
        } else if (i == R.id.applyCropButton) {
            applyCrop();
        } else if (i == R.id.cancelCropButton) {
            resetCropMode();
        } else if (i == R.id.confirmButton) {
            confirmCrop();
        } else if (i == R.id.cancelButton) {
            cancelCrop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireNonNull turns a missing action bar into a NullPointerException, which is caught
        // and ignored.
        try {
            ActionBar actionBar = super.getSupportActionBar();
            Objects.requireNonNull(actionBar).hide();
        } catch (NullPointerException ignored) {
        }

        setContentView(R.layout.activity_photo_edit);
        getWindow().setNavigationBarColor(getColor(R.color.navigationBar));

        Intent creationIntent = getIntent();

        if (creationIntent == null) {
            Log.e("PrintCrop", "Rejecting crop as no intent data received!");
            finish();
            return;
        }

        Uri uri;
        // EXTRA_STREAM is read as a String and parsed as a URI; without it, the "imagePath" extra
        // is treated as a file path.
        if (creationIntent.getExtras().getString(Intent.EXTRA_STREAM) != null) {
            uri = Uri.parse(creationIntent.getExtras().getString(Intent.EXTRA_STREAM));
        } else {
            uri = Uri.fromFile(new File(creationIntent.getExtras().getString("imagePath")));
        }

        try {
            // getInt returns 0 for a missing key, which the check below turns back into the
            // default.
            maxFileSize = creationIntent.getExtras().getInt("max_file_size");
        } catch (Exception ignored) {
        }
        if (maxFileSize == 0) {
            maxFileSize = 150000;
        }

        try {
            maxImageSize = creationIntent.getExtras().getInt("max_image_size");
        } catch (Exception ignored) {
        }
        if (maxImageSize == 0) {
            maxImageSize = 1024;
        }

        try {
            fixedResolution = creationIntent.getExtras().getFloat("fixed_resolution");
            Log.e("PhotoEdit", "fixed_resolution: " + fixedResolution);
        } catch (Exception ignored) {
        }

        boolean flipHorizontal = false;
        boolean flipVertical = false;

        Bitmap bitmap = null;

        try {
            ContentResolver cr = getContentResolver();
            // The pixels are decoded from one stream and the EXIF data from a second one, because
            // decoding uses up the first stream.
            bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));

            InputStream inputStream = cr.openInputStream(uri);

            ExifInterface ei = new ExifInterface(inputStream);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            // Only the rotate and single-flip orientations are applied; every other orientation
            // value leaves the image as decoded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationDegrees = 270;
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    flipHorizontal = true;
                    rotationDegrees = 0;
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    flipVertical = true;
                    rotationDegrees = 0;
                    break;
                default:
                    rotationDegrees = 0;
            }

        } catch (Exception e) {
            Log.e("PrintCrop", "Rejecting crop due to exception: " + e.toString());
            e.printStackTrace();
            finish();
            return;
        }

        // decodeStream returns null for data it cannot decode.
        if (bitmap == null) {
            Log.e("PrintCrop", "Rejecting crop as bitmap is null");
            finish();
            return;
        }

        // Flipping only happens for orientations that set rotation to 0, so the order of rotation
        // and flip never changes the result.
        Bitmap correctBitmap = rotateBitmap(bitmap, rotationDegrees);
        if (flipHorizontal || flipVertical) {
            correctBitmap = flipBitmap(correctBitmap, flipHorizontal, flipVertical);
        }

        setSourceBitmap(correctBitmap);

        cropView = findViewById(R.id.cropView);
        cropView.setImageBitmap(correctBitmap);
        cropView.fixedResolution = fixedResolution;
        cropView.unsafeFrameAreaRate = unsafeFrameAreaRate;

        confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(this);

        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);

        cropButton = (ImageButton) findViewById(R.id.cropButton);
        cropButton.setOnClickListener(this);

        resetButton = (ImageButton) findViewById(R.id.resetButton);
        resetButton.setOnClickListener(this);

        rotateButton = (ImageButton) findViewById(R.id.rotateButton);
        rotateButton.setOnClickListener(this);

        cancelCropButton = (ImageButton) findViewById(R.id.cancelCropButton);
        cancelCropButton.setOnClickListener(this);

        applyCropButton = (ImageButton) findViewById(R.id.applyCropButton);
        applyCropButton.setOnClickListener(this);

        // The screen opens outside crop mode, so only the edit buttons are visible.
        applyCropButton.setVisibility(View.GONE);
        cancelCropButton.setVisibility(View.GONE);
    }
}
