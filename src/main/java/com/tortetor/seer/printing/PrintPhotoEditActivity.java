/*
 * Crop screen that maps the user's selection onto a print area. onCreate reads the image path and
 * sizing extras and sets the superclass options before super.onCreate, then disables the crop
 * view's own cropping afterwards; onResume starts cropping. applyCrop scales the whole image so
 * that the selection's width equals the print area width, and returns the scaled size and offsets
 * in a RESULT_OK intent. resetCropMode finishes without setting a result.
 */
package com.tortetor.seer.printing;

import kotlin.jvm.internal.Intrinsics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.tortetor.media.PhotoEditActivity;

public final class PrintPhotoEditActivity extends PhotoEditActivity {
    private double printAreaWidth;
    private double printAreaHeight;
    private double imageScale;
    private double imageWidth;
    private double imageHeight;
    /**
     * Filled from the "top" and "left" extras; applyCrop uses same-named locals taken from the
     * selection instead.
     */
    private Double cropTop;
    private Double cropLeft;
    private double positionImageWidth;
    private double positionImageHeight;

    @Override
    public void applyCrop() {
        Rect imageRect = super.cropView.imageRect;
        Log.e("PrintCrop", "Image size in crop view...");
        Log.e("PrintCrop", "width: " + imageRect.width());
        Log.e("PrintCrop", "height: " + imageRect.height());
        Rect cropRect = super.cropView.selectionRect;
        double cropLeft = (double) cropRect.left;
        double cropTop = (double) cropRect.top;
        Log.e("PrintCrop", "Crop size in crop view...");
        Log.e("PrintCrop", "width: " + cropRect.width());
        Log.e("PrintCrop", "height: " + cropRect.height());
        double actualWidth = this.printAreaWidth;
        double actualHeight = this.printAreaHeight;
        Log.e("PrintCrop", "Print area size defined by printful...");
        Log.e("PrintCrop", "width: " + actualWidth);
        Log.e("PrintCrop", "height: " + actualHeight);
        // For example, a print area 1800 wide, a selection 600 wide at left 100 and top 50, and an
        // image 900 by 1200 give a ratio of 3, a size of 2700 by 3600, left -300 and top -150. A
        // zero-width selection gives Infinity, because the division is done in double.
        double widthRatio = actualWidth / (double) cropRect.width();
        double width = (double) imageRect.width() * widthRatio;
        // Height also uses the width ratio, which keeps the image's aspect; printAreaHeight is
        // only logged.
        double height = (double) imageRect.height() * widthRatio;
        // Shifts the scaled image opposite to the selection's scaled offset.
        double top = ((double) 0) - cropTop * widthRatio;
        double left = ((double) 0) - cropLeft * widthRatio;
        Log.e("PrintCrop", "Image size scaled to be proportionate to print area");
        Log.e("PrintCrop", "width: " + width);
        Log.e("PrintCrop", "height: " + height);
        Intent intent = new Intent();
        intent.putExtra("top", top);
        intent.putExtra("left", left);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        // The caller reads top, left, width and height as doubles.
        this.setResult(RESULT_OK, intent);
        Log.e("PrintCrop", "Returning print crop values...");
        Log.e("PrintCrop", "top: " + top);
        Log.e("PrintCrop", "left: " + left);
        Log.e("PrintCrop", "width: " + width);
        Log.e("PrintCrop", "height: " + height);
        this.finish();
    }

    @Override
    public void resetCropMode() {
        // No result is set here, so unless one was set earlier the caller receives
        // RESULT_CANCELED.
        super.resetCropMode();
        Log.e("PrintCrop", "Rejecting print crop...");
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        // Missing extras make this throw before anything else is set up.
        Intrinsics.checkNotNull(extras);
        this.setSourceBitmap(BitmapFactory.decodeFile(extras.getString("imagePath")));

        this.printAreaWidth = extras.getDouble("printAreaWidth", 0.0);

        this.printAreaHeight = extras.getDouble("printAreaHeight", 0.0);

        this.positionImageWidth = extras.getDouble("positionImageWidth", 0.0);

        this.positionImageHeight = extras.getDouble("positionImageHeight", 0.0);

        this.cropTop = extras.getDouble("top", 0.0);

        this.cropLeft = extras.getDouble("left", 0.0);
        super.unsafeFrameAreaRate = extras.getDouble("unsafeFrameAreaRateToCropWidth", 0.0);
        super.fixedResolution = extras.getFloat("fixed_resolution", 0.0F);
        Bitmap bitmap = super.originalBitmap;
        Intrinsics.checkNotNull(bitmap);
        this.imageWidth = bitmap.getWidth();
        this.imageHeight = bitmap.getHeight();
        // For example, a 4000-pixel-wide bitmap with positionImageWidth 1000 gives 4.0; a missing
        // extra leaves 0 and gives Infinity.
        this.imageScale = imageWidth / positionImageWidth;
        super.rotateHidden = true;
        super.maxFileSize = 5000000;
        super.onCreate(savedInstanceState);
        super.cropView.cropEnabled = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.startCrop();
    }
}
