package com.tortetor.seer;


import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortetor.billing.BillingManager;
import com.tortetor.utils.TorteTor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.ReplacementServer;

/** Helpers of the screens' tests. */
public final class ScreenTestSupport {

    /**
     * Starts the replacement backend and points the app at it, logged out: the session is static,
     * and one left by an earlier test is unknown to this server (401).
     */
    public static ReplacementServer startServer() {
        ReplacementServer server = ReplacementServer.start();
        System.setProperty("seer.api.url", server.url());
        TorteTor.clearSession();
        return server;
    }

    /** Creates the launcher as a device does (it reads its display from onCreate on). */
    public static MainActivity createLauncher() {
        System.setProperty("robolectric.createActivityContexts", "true");
        try {
            return Robolectric.buildActivity(MainActivity.class).create().get();
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
        }
    }

    public static void subscribe() {
        BillingManager.getInstance().updateSubscription("seer_monthly", "t1", System.currentTimeMillis() + 86_400_000L, "", null, true, "seer", null);
    }

    /**
     * A JPEG of one colour, last modified ageMs ago. The app sorts and labels photos by creation
     * time (the file's birth time where the JDK reads it), so tests make them oldest first.
     */
    public static File photo(File dir, String name, int color, long ageMs) throws Exception {
        Thread.sleep(5);
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(System.currentTimeMillis() - ageMs);
        return file;
    }

    /** The first view under root showing this text. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
