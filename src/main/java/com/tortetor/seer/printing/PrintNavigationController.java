/*
 * Hosts the print flow and keeps the current resized copy of the picked image. resizeAndSave
 * decodes a file, scales it, and writes it as a JPEG under a random name in the cache directory;
 * only after that does it record the new path and bitmap. PrintGalleryFragment reads
 * getResizedPath before and after the call to detect success. onCreate registers the activity with
 * PrintProductManager, resizes any "imagePath" extra and hides both action bars.
 */
package com.tortetor.seer.printing;

import com.tortetor.seer.R;

import crypto.CryptoHelper;

import kotlin.jvm.internal.Intrinsics;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.tortetor.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

public final class PrintNavigationController
        extends androidx.appcompat.app.AppCompatActivity
        implements PrintProductManager.StateListener {
   /**
    * Null until the first successful resizeAndSave; each success replaces it with a new Path.
    */
   private Path resizedPath;
   private Bitmap resizedBitmap;

    public final Path getResizedPath() {
        return this.resizedPath;
    }

    public final void resizeAndSave(String pathString) {
        try {
            Intrinsics.checkNotNullParameter(pathString, "pathString");
            Bitmap bitmap = BitmapFactory.decodeFile(pathString);
            // A missing or undecodable file leaves both fields unchanged, which is how callers
            // detect this failure.
            if (bitmap == null) {
                Log.e("PrintGalleryFragment", "Could not resize or update image as doesn't exist");
                return;
            }
            Bitmap resizedBm = BitmapUtils.Companion.scaleBitmap(bitmap, 2000, 2000);
            // The random ten-character name gives each call its own file, so earlier resized files
            // stay in the cache.
            File resizedFile = new File(this.getCacheDir(), CryptoHelper.Companion.randomString(10) + ".jpg");
            OutputStream resizedFileStream = new FileOutputStream(resizedFile);
            resizedBm.compress(Bitmap.CompressFormat.JPEG, 100, resizedFileStream);
            resizedFileStream.flush();
            resizedFileStream.close();

            // Assigned only after the stream is closed, so a failed write keeps the previous
            // values.
            this.resizedPath = resizedFile.toPath();
            this.resizedBitmap = resizedBm;
        } catch (IOException exception) {
            throw sneakyThrow(exception);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrintProductManager.Companion.getInstance().setListener(this);
        this.setContentView(R.layout.set_photo_layout);

        // Resize and keep instance reference
        String imagePath = this.getIntent().getStringExtra("imagePath");
        // A missing extra and an empty extra both skip the resize.
        if (imagePath != null && !Intrinsics.areEqual(imagePath, "")) this.resizeAndSave(imagePath);

        // Hide action bar
        ActionBar actionBar = this.getActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        // Hide support action bar
        androidx.appcompat.app.ActionBar supportActionBar = this.getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.hide();
        }

        // Set nav bar bottom color
        this.getWindow().setNavigationBarColor(this.getColor(R.color.colorBlack));
    }

    @Override
    public void onStateChanged() {}

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
