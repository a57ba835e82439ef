/*
 * Writes a bitmap as a quality-100 JPEG over a given file once an HTTP request ends, on success
 * and on error alike.
 */
package com.tortetor.seer;

import com.tortetor.utils.HttpRequest;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public final class ReportSaveCallback implements HttpRequest.ResponseListener {
   final File file;
   final Bitmap bitmap;

   ReportSaveCallback(File file, Bitmap bitmap) {
      this.file = file;
      this.bitmap = bitmap;
   }

   @Override
   public void onSuccess(int statusCode, JSONObject responseJSON) {
      this.saveImage();
   }

   @Override
   public void onError(String failure, int statusCode, JSONObject responseJSON) {
      this.saveImage();
   }

   public final void saveImage() {
      // Opening the stream truncates any existing file. A failure is printed and not rethrown, so
      // the listener call returns normally.
      try (FileOutputStream fileStream = new FileOutputStream(this.file)) {
         this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
         fileStream.flush();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
