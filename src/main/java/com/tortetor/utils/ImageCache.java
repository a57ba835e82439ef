package com.tortetor.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

/**
 * In-memory bitmap cache keyed by URL or path, sized in KB.
 */
public class ImageCache {
    private final LruCache<String, Bitmap> bitmaps;

    public ImageCache(int maxKb) {
        bitmaps = new LruCache<String, Bitmap>(Math.max(1, maxKb)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public Bitmap getBitmap(String key) {
        return key == null ? null : bitmaps.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) bitmaps.put(key, bitmap);
    }

    public void put(String key, Bitmap bitmap) {
        putBitmap(key, bitmap);
    }

    public void remove(String key) {
        if (key != null) bitmaps.remove(key);
    }

    /** Downloads are written to the cache dir and not kept here, so there is never a cached file. */
    public File getFile(String key) {
        return null;
    }

    /** Drops every bitmap; withFiles has nothing more to drop, as no file is kept. */
    public void clear(boolean withFiles) {
        bitmaps.evictAll();
    }
}
