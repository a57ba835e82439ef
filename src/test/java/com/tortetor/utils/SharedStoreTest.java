/*
 * Tests the preference store that TorteTor shares with its sibling apps. Values are written with
 * the set…All calls and read back through the remote getters and through the provider's content
 * URIs. Other tests check which calling packages the provider serves, how blobs and images come
 * back, and that migrating from a sibling whose store is empty keeps the login. The last test
 * checks how BillingManager subscription updates set the subscription state and premium. Writes
 * land asynchronously, so each check that follows one goes through Wait.until, which runs the main
 * looper until its condition holds.
 */
package com.tortetor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.MatrixCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Binder;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import com.tortetor.billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The store shared by the sibling apps, through TorteTorContentProvider, and the subscription rules on it. */
@RunWith(RobolectricTestRunner.class)
public class SharedStoreTest {
    /**
     * One day in milliseconds (86,400,000), used to place expiry times before or after now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void everyTypeRoundTripsThroughTheProvider() {
        TorteTor.setStringAll("s", "text");
        TorteTor.setIntAll("i", 42);
        TorteTor.setLongAll("l", 1L << 40);
        TorteTor.setFloatAll("f", 1.5f);
        TorteTor.setBooleanAll("b", true);
        // The five writes are not visible at once, so one combined condition is polled until every
        // type reads back with its exact value.
        Wait.until(() -> TorteTor.getRemoteBoolean("b", false) && TorteTor.getRemoteLong("l", 0) == 1L << 40
                && TorteTor.getRemoteInt("i", 0) == 42 && TorteTor.getRemoteFloat("f", 0) == 1.5f
                && TorteTor.getRemoteString("s", "").equals("text"));
        // A key never written gives back the caller's default, for strings and booleans alike.
        assertEquals("dflt", TorteTor.getRemoteString("missing", "dflt"));
        assertFalse(TorteTor.getRemoteBoolean("missing", false));
        // the server flags that MainActivity reads under its own names come from this store
        TorteTor.setBooleanAll("hasLens", true);
        TorteTor.setIntAll("inbox", 3);
        // The plain getters must see values written with the set…All calls.
        Wait.until(() -> TorteTor.getBoolean("hasLens", false) && TorteTor.getInt("inbox", 0) == 3);
    }

    @Test
    public void providerAnswersByUriServesTheSiblingsAndRefusesStrangers() {
        TorteTor app = ApplicationProvider.getApplicationContext();
        ContentValues values = new ContentValues();
        values.put("k", 7L);
        // The path is the value's type and then its key, here a long under "k".
        Uri uri = Uri.parse("content://com.tortetor.seer.contentProvider/long/k");
        app.getContentResolver().insert(uri, values);
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(7L, c.getLong(0));
        }
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.tortetor.seer.contentProvider/float/none"), null, null, null, null)) {
            // A float key that was never written answers -99999, compared exactly with a delta of
            // 0.
            assertEquals(-99999f, c.getFloat(0), 0);
        }
        for (String sibling : new String[] {"appdev.tortetor", "appdev.ghosttubesls"}) {
            // In a test the calling uid is the test's own, so renaming it makes the provider see
            // the caller as each sibling package in turn.
            shadowOf(app.getPackageManager()).setNameForUid(Binder.getCallingUid(), sibling);
            try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(c.moveToFirst());
            }
        }
        // Any package other than the two siblings must be refused.
        shadowOf(app.getPackageManager()).setNameForUid(Binder.getCallingUid(), "com.example.other");
        try {
            app.getContentResolver().query(uri, null, null, null, null);
            // Reached only if the query did not throw, which fails the test.
            throw new AssertionError("a foreign caller was served");
        } catch (SecurityException expected) {
        }
    }

    /** A blob crosses to another process in a cursor window, filled as the framework fills it; an image is answered with its shared file's URI. */
    @Test
    public void providerHandsOutBlobsAndImages() throws Exception {
        TorteTor app = ApplicationProvider.getApplicationContext();
        ContentValues values = new ContentValues();
        values.put("data", new byte[] {1, 2, 3});
        Uri blob = Uri.parse("content://com.tortetor.seer.contentProvider/blob/data");
        app.getContentResolver().insert(blob, values);
        try (Cursor c = app.getContentResolver().query(blob, null, null, null, null); CursorWindow window = new CursorWindow("blob")) {
            // Copies the first row into the window, so the blob is read from the window's copy and
            // not from the provider's cursor.
            DatabaseUtils.cursorFillWindow(c, 0, window);
            assertArrayEquals(new byte[] {1, 2, 3}, window.getBlob(0, 0));
        }

        File photo = new File(app.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {4, 5, 6});
        // An image is stored as the string form of a file URI.
        values.put("pic", Uri.fromFile(photo).toString());
        Uri image = Uri.parse("content://com.tortetor.seer.contentProvider/image/pic");
        app.getContentResolver().insert(image, values);
        // FileProvider keeps the roots of the first app it served, another test's temporary folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        try (Cursor c = app.getContentResolver().query(image, null, null, null, null)) {
            Uri shared = FileProvider.getUriForFile(app, "com.tortetor.seer.fileProvider", new File(app.getCacheDir(), "pic.jpg"));
            // The answer names pic.jpg in the cache folder, named after the key rather than the
            // stored photo.jpg, and comes as the UTF-8 bytes of its FileProvider URI in a blob
            // column.
            assertArrayEquals(shared.toString().getBytes(StandardCharsets.UTF_8), c.getBlob(0));
        }
    }

    /** A sibling app with an empty store (every value "") is no source to migrate from. */
    public static class EmptySibling extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every URI gets the same one-row cursor with "" in its single column.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"value"});
            c.addRow(new Object[]{""});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes to this sibling are ignored.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void migrationFromAnEmptySiblingKeepsTheLogin() {
        TorteTor app = ApplicationProvider.getApplicationContext();
        PackageInfo vox = new PackageInfo();
        vox.packageName = "com.tortetor.vox";
        // The vox package has to look installed, and its provider has to be registered under its
        // authority, for the migration to find a sibling to read.
        shadowOf(app.getPackageManager()).installPackage(vox);
        Robolectric.buildContentProvider(EmptySibling.class).create("com.tortetor.vox.contentProvider");
        TorteTor.setStringAll("userId", "u1");
        // The login has to be stored before the migration runs, or there would be nothing for it
        // to overwrite.
        Wait.until(() -> TorteTor.getRemoteString("userId", "").equals("u1"));
        TorteTor.migrateFromOtherApp(true);
        TorteTor.setStringAll("probe", "done");
        // Writing and awaiting a probe gives the migration's own writes time to land before userId
        // is read back.
        Wait.until(() -> TorteTor.getRemoteString("probe", "").equals("done"));
        // The login must still be u1, not the sibling's empty string.
        assertEquals("u1", TorteTor.getRemoteString("userId", ""));
    }

    @Test
    public void subscriptionRules() {
        TorteTor app = ApplicationProvider.getApplicationContext();
        BillingManager billing = BillingManager.getInstance();
        long now = System.currentTimeMillis();
        // With no subscription recorded yet, the user is not premium.
        app.refreshSubscription();
        assertFalse(TorteTor.isPremium());
        // a bundle that ended 3 days ago is still within the 7-day grace
        billing.updateSubscription("seer_bundle_subscription", "t1", now - 3 * DAY, null, null, true, "seer", "original,sls,vox,seer");
        // A bundle that lists seer marks every app as subscribed.
        assertEquals(TorteTor.SubscriptionState.SUBSCRIBED_ALL, app.subscriptionState);
        assertTrue(TorteTor.isPremium());
        // a bundle that does not include seer does not count
        billing.updateSubscription("seer_bundle_subscription", "t1", now + DAY, null, null, true, "vox", "original,sls,vox");
        assertFalse(TorteTor.isPremium());
        // another user's subscription
        billing.updateSubscription("seer_subscription", "t2", now + DAY, "someone-else", null, true, "seer", null);
        assertEquals(TorteTor.SubscriptionState.WRONG_USER, app.subscriptionState);
        // past the grace period
        billing.updateSubscription("seer_subscription", "t2", now - 8 * DAY, null, null, false, "seer", null);
        assertEquals(TorteTor.SubscriptionState.EXPIRED_APP, app.subscriptionState);
        assertFalse(TorteTor.isPremium());
    }
}
