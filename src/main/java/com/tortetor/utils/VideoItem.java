package com.tortetor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * One recorded video of the library: location 1 = external movies folder, 0 = internal files.
 */
public class VideoItem {
    public String name;
    public File file;
    public String path;
    public final int location;
    public final long timestamp;
    /** The library's selection and the rows removed from view (LibraryFragment, VideoListAdapter). */
    public boolean selected;
    public boolean hidden;

    public interface ThumbnailCallback {
        void onBitmapLoaded(Bitmap bitmap);
        void onFailure();
    }

    public VideoItem(String name, File file, String path, int location, long timestamp) {
        this.name = name;
        this.file = file;
        this.path = path;
        this.location = location;
        this.timestamp = timestamp;
    }

    /** Decodes the first frame on a background thread; the callback runs on that thread. */
    public void loadThumbnail(Context context, ThumbnailCallback callback) {
        final String source = path;
        Executors.newSingleThreadExecutor().execute(() -> {
            Bitmap bitmap = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(source);
                bitmap = retriever.getFrameAtTime(0);
            } catch (Exception ignored) {
            } finally {
                try { retriever.release(); } catch (Exception ignored) {}
            }
            if (bitmap != null) callback.onBitmapLoaded(bitmap);
            else callback.onFailure();
        });
    }
}
