/*
 * Shares typed settings and cache files with a fixed set of sibling packages. Each entry point
 * except onCreate first checks the caller's package name and signature. Settings go to a
 * Room-backed SettingsStore, which is created lazily. Keys other than deviceId are stored under a
 * truncated hash salted with the stored device id, and a row left under the plain key is moved or
 * removed on access. Blob and image data are files in the app cache directory, named by the plain
 * last path segment. query returns a one-row cursor whose getters read a row captured at query
 * time, or a cache file checked against an age limit that depends on the URI path.
 */
package com.tortetor.utils;

import crypto.CryptoHelper;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TorteTorContentProvider extends ContentProvider
{
    static final UriMatcher uriMatcher;
    static final String PROVIDER_NAME = "com.tortetor.utils.contentProvider";

    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "sharedPreference/", 1);
        uriMatcher.addURI(PROVIDER_NAME, "sharedPreference/*", 1);
        uriMatcher.addURI(PROVIDER_NAME, "cache/*", 2);
    }
    
    /**
     * Stays null until ensureDatabase first runs; every method that reads or writes settings calls
     * ensureDatabase before using it.
     */
    AppDatabase database;

    public TorteTorContentProvider()
    {
        
    }

    /**
     * Looks up the package name of the Binder caller's uid and throws SecurityException unless
     * that name is in the list and the signature check passes. Nothing below the call runs for a
     * rejected caller.
     */
    private void checkCallerAllowed() {
        PackageManager packageManager = getContext().getPackageManager();
        int uid = Binder.getCallingUid();
        String callingPackage = packageManager.getNameForUid(uid);

        String[] allowedPackages = {
            "com.tortetor.vox",
            "appdev.tortetor",
            "appdev.ghosttubesls",
            "com.tortetor.seer",
            "com.tortetor.evp"
        };

        // A listed name counts only for an app signed with this app's key
        Set<String> allowedPackageSet = new HashSet<>(Arrays.asList(allowedPackages));
        if(!allowedPackageSet.contains(callingPackage) || packageManager.checkSignatures(uid, Process.myUid()) != PackageManager.SIGNATURE_MATCH)
            throw new SecurityException();
    }

    // A key is decoded from the URI, so its separators can lead a file out of the cache folder
    private static boolean inCache(File file)
    {
        // For example, a key of "../x" resolves to cacheDir/../x, which normalizes to a sibling of
        // the cache folder and fails the prefix test. Path.startsWith compares whole path
        // elements, so a folder named cache2 does not count as being inside cache.
        return file.toPath().normalize().startsWith(TorteTor.getInstance().getCacheDir().toPath());
    }

    /**
     * Builds the database at most once per provider instance; later calls find the field set and
     * return at once.
     */
    private void ensureDatabase()
    {
        if (database != null)
            return;

        // With destructive fallback, Room drops and recreates the tables when the schema version
        // changes and no migration is given. Allowing main-thread queries keeps dao calls from
        // being rejected when they run on the main thread.
        database = androidx.room.Room.databaseBuilder(getContext().getApplicationContext(), AppDatabase.class, "database-name").fallbackToDestructiveMigration().allowMainThreadQueries().build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        checkCallerAllowed();
        ensureDatabase();

        // Files are named by the plain segment, never by the salted hash used for settings rows,
        // so these paths match the ones insert writes.
        String key = uri.getLastPathSegment();
        Context appContext = this.getContext().getApplicationContext();

        // The three tests are independent substring checks, so a single URI can trigger more than
        // one of the actions below.
        if(uri.toString().contains("/blob/"))
        {
            File file = new File(appContext.getCacheDir().toString() + "/" + key);
            if(file.exists() && inCache(file))
                file.delete();
        }

        if(uri.toString().contains("/image/"))
        {
            // Image files carry a .jpg suffix after the key, the same name insert and getBlob use.
            File file = new File(TorteTor.getInstance().getCacheDir().toString() + "/" + key + ".jpg");
            if(file.exists() && inCache(file))
                file.delete();
        }

        if(uri.toString().contains("/all/"))
            TorteTor.getInstance().imageCache.clear(false);

        // Returns 0 even when a file was deleted.
        return 0;
    }

    /**
     * The tests run in order and the first substring match wins, so a URI containing both /string/
     * and /image/ is reported as "string". Both /bool/ and /boolean/ map to "boolean", and a URI
     * with no listed segment gives the string "null", not a null reference.
     */
    @Override
    public String getType(Uri uri)
    {
        checkCallerAllowed();

        if(uri.toString().contains("/string/"))
            return "string";
        else if(uri.toString().contains("/float/"))
            return "float";
        else if(uri.toString().contains("/int/"))
            return "int";
        else if(uri.toString().contains("/long/"))
            return "long";
        else if(uri.toString().contains("/boolean/"))
            return "boolean";
        else if(uri.toString().contains("/bool/"))
            return "boolean";
        else if(uri.toString().contains("/image/"))
            return "image";
        else if(uri.toString().contains("/blob/") || uri.toString().contains("/cache/"))
            return "blob";
        else
            return "null";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        checkCallerAllowed();

        // The first path segment picks the value type and the last one names the entry. For
        // example, /int/volume gives the type "int" and the key "volume".
        String type = uri.getPathSegments().get(0);
        String key = uri.getLastPathSegment();

        // The ContentValues must hold the value under the plain key; otherwise nothing is stored
        // and null is returned.
        if(!values.containsKey(key))
            return null;

        ensureDatabase();
        SettingsStore dao = database.cacheEntryDao();

        // Keys other than the device id are stored under a hash salted with the device id
        SettingValue idEntry = dao.findByKey("deviceId");
        // The device id row is kept under its plain name so that this lookup can always find it.
        // Until that row exists, keys are stored unhashed.
        if(idEntry != null && idEntry.stringValue != null && !key.equalsIgnoreCase("deviceId"))
        {
            String hash = CryptoHelper.Companion.hash(key + idEntry.stringValue);
            // Keeps the first 15 characters of the hash; a hash shorter than that is kept whole.
            key = hash.substring(0, Math.min(hash.length(), 15));
        }

        SettingValue entry = new SettingValue(key);
        // Removes any row still stored under the plain key once the key has been hashed, so one
        // setting has only one row.
        SettingValue toRemove = dao.findByKey(uri.getLastPathSegment());
        if(toRemove != null && !uri.getLastPathSegment().equalsIgnoreCase(key))
            dao.delete(toRemove);

        // Accepts the types string, int, long, float, boolean, cache, blob and image; any other
        // first segment returns null after the plain-key row has been removed.
        switch (type)
        {
            case "string":
                // The value is read under the plain segment, because key now holds the hash.
                entry.stringValue = values.getAsString(uri.getLastPathSegment());
                dao.save(entry);
                break;
            case "int":
                entry.intValue = values.getAsInteger(uri.getLastPathSegment());
                dao.save(entry);
                break;
            case "long":
                entry.longValue = values.getAsLong(uri.getLastPathSegment());
                dao.save(entry);
                break;
            case "float":
                entry.floatValue = values.getAsFloat(uri.getLastPathSegment());
                dao.save(entry);
                break;
            case "boolean":
                entry.booleanValue = values.getAsBoolean(uri.getLastPathSegment());
                dao.save(entry);
                break;
            case "cache":
            case "blob":
                // Cache and blob files sit directly in the cache folder, named by the plain last
                // segment.
                File file = new File(TorteTor.getInstance().getCacheDir().toString() + "/" + uri.getLastPathSegment());
                if(!inCache(file))
                    return null;
                // An existing file is removed before the new bytes are written.
                if(file.exists())
                    file.delete();
                try
                {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(values.getAsByteArray(uri.getLastPathSegment()));
                    out.close();
                }
                catch (Exception e)
                {
                    // A write failure is only printed; insert still returns the URI as if the
                    // value was stored.
                    e.printStackTrace();
                }
                break;
            case "image":
                try
                {
                    // For images, the value is a URI string; its content is opened through the
                    // app's ContentResolver and copied into the cache as key.jpg.
                    Uri imageUri = Uri.parse(values.getAsString(uri.getLastPathSegment()));
                    file = new File(TorteTor.getInstance().getCacheDir().toString() + "/" + uri.getLastPathSegment() + ".jpg");
                    if(!inCache(file))
                        return null;
                    InputStream input = TorteTor.getInstance().getApplicationContext().getContentResolver().openInputStream(imageUri);
                    // The try-with-resources closes the output file, and the finally block closes
                    // the source stream even when the copy fails.
                    try (OutputStream out = Files.newOutputStream(file.toPath())) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = input.read(buffer)) > 0) {
                            out.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        input.close();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            default:
                return null;
        }

        // Success returns the same URI that was passed in.
        return uri;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        checkCallerAllowed();

        String path = uri.getPath();
        String key = uri.getLastPathSegment();
        // The type comes from substring tests on the full URI, and the cursor's typed getters
        // branch on it later.
        String type = getType(uri);
        if(key == null)
            return null;

        ensureDatabase();
        SettingsStore dao = database.cacheEntryDao();

        // The special key **all** writes every row to the error log, then falls through and is
        // handled as an ordinary key. For each row only one field is printed, checked in the order
        // float, int, string, boolean, long, otherLong.
        if(key.equalsIgnoreCase("**all**"))
        {
            for(SettingValue entry : dao.getAll())
            {
                    if(entry.floatValue != null)
                        Log.e("SharedPreferences", entry.key + ": " + entry.floatValue);
                    else if(entry.intValue != null)
                        Log.e("SharedPreferences", entry.key + ": " + entry.intValue);
                    else if(entry.stringValue != null)
                        Log.e("SharedPreferences", entry.key + ": " + entry.stringValue);
                    else if(entry.booleanValue != null)
                        Log.e("SharedPreferences", entry.key + ": " + entry.booleanValue);
                    else if(entry.longValue != null)
                        Log.e("SharedPreferences", entry.key + ": " + entry.longValue);
                    else if(entry.otherLongValue != null)
                        Log.e("SharedPreferences", entry.key + ": " + entry.otherLongValue);
            }
        }

        // Uses the same salted hash as insert, so a plain key reaches the same row that insert
        // saved.
        SettingValue idEntry = dao.findByKey("deviceId");
        if(idEntry != null && idEntry.stringValue != null && !key.equalsIgnoreCase("deviceId"))
        {
            String hash = CryptoHelper.Companion.hash(key + idEntry.stringValue);
            key = hash.substring(0, Math.min(hash.length(), 15));
        }

        // Migrate an entry stored under the plain key to its hashed key
        SettingValue originalEntry = dao.findByKey(uri.getLastPathSegment());
        SettingValue entry = dao.findByKey(key);
        if(originalEntry != null && !key.equalsIgnoreCase(uri.getLastPathSegment()))
        {
            // A row already stored under the hashed key takes priority; the plain-key copy is
            // deleted either way.
            if(entry == null)
            {
                entry = new SettingValue(key);
                entry.stringValue = originalEntry.stringValue;
                entry.intValue = originalEntry.intValue;
                entry.otherLongValue = originalEntry.otherLongValue;
                entry.floatValue = originalEntry.floatValue;
                entry.booleanValue = originalEntry.booleanValue;
                entry.longValue = originalEntry.longValue;
                dao.save(entry);
            }

            dao.delete(originalEntry);
        }

        // An unknown key gets an empty row, so the getters return their fallback values instead of
        // failing.
        if(entry == null)
            entry = new SettingValue(uri.getLastPathSegment());

        // The file-based getBlob paths use the plain segment, matching the file names that insert
        // and delete use.
        final String finalKey = uri.getLastPathSegment();
        final SettingValue finalEntry = entry;
        // The cursor always reports one row. Its getters read the row captured above, so changes
        // saved after query returns are not seen.
        return new Cursor()
        {
            boolean closed = false;

            @Override
            public int getCount()
            {
                return 1;
            }

            @Override
            public int getPosition()
            {
                return 0;
            }

            @Override
            public boolean move(int offset)
            {
                return true;
            }

            @Override
            public boolean moveToPosition(int position)
            {
                return true;
            }

            @Override
            public boolean moveToFirst()
            {
                return true;
            }

            @Override
            public boolean moveToLast()
            {
                return false;
            }

            @Override
            public boolean moveToNext()
            {
                return false;
            }

            @Override
            public boolean moveToPrevious()
            {
                return false;
            }

            @Override
            public boolean isFirst()
            {
                return true;
            }

            @Override
            public boolean isLast()
            {
                return true;
            }

            @Override
            public boolean isBeforeFirst()
            {
                return false;
            }

            @Override
            public boolean isAfterLast()
            {
                return false;
            }

            @Override
            public int getColumnIndex(String columnName)
            {
                return 0;
            }

            @Override
            public int getColumnIndexOrThrow(String columnName)
            {
                return 0;
            }

            @Override
            public String getColumnName(int columnIndex)
            {
                return "";
            }

            @Override
            public String[] getColumnNames()
            {
                return new String[]{""};
            }

            @Override
            public int getColumnCount()
            {
                return 1;
            }

            @Override
            public byte[] getBlob(int columnIndex)
            {
                // For images, returns the UTF-8 bytes of a FileProvider URI for the cached file,
                // not the image bytes. The URI is granted for reading to the package of the
                // current Binder caller.
                if(type.equals("image"))
                {
                    File file = new File(TorteTor.getInstance().getCacheDir().toString() + "/" + finalKey + ".jpg");
                    if(!inCache(file))
                        return null;
                    Uri fileUri = FileProvider.getUriForFile(getContext(), TorteTor.getInstance().getPackageName() + ".fileProvider", file);
                    String packageName = getContext().getPackageManager().getNameForUid(Binder.getCallingUid());
                    getContext().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    return fileUri.toString().getBytes(StandardCharsets.UTF_8);
                }

                File file = new File(TorteTor.getInstance().getCacheDir().toString() + "/" + finalKey);
                // Returns null when the file is missing or outside the cache folder.
                if(!file.exists() || !inCache(file))
                    return null;

                // The lifetime in hours is chosen by the first path test that matches, so /photo
                // wins over /posts/, and a path holding both /posts/ and /avatar gets 2 hours, not
                // 720.
                int expirationInHours = 1;

                // 24*7*30 gives 5040 hours for photo, video, notification and banner paths.
                if((path.contains("/photo") || path.contains("/video")) || (path.contains("/notification") || path.contains("/banner")))
                    expirationInHours = 24*7*30;
                else if(path.contains("/admin/review_items/"))
                    expirationInHours = 1;
                // 2 hours
                else if((path.contains("/post/") || path.contains("/comment/")) || (path.contains("/posts/") || path.contains("/comments/")) || (path.contains("/notifications/") || path.contains("/user_posts/")))
                    expirationInHours = 2;
                else if(path.contains("/avatar"))
                    expirationInHours = 24 * 30;
                else if(path.contains("/me/feed"))
                    expirationInHours = 24;
                else if(path.contains("/page/"))
                    expirationInHours = 2;
                // 7 days
                else
                    expirationInHours = 24 * 7;

                // For example, a /posts/ path gets 2 hours, which is 7200 seconds.
                long diffInSeconds = expirationInHours * 3600;

                Date oldDate = new Date(file.lastModified());
                Date currentDate = new Date();
                // The age is the time since the file was last modified; with a 7200-second limit,
                // a file written 3 hours earlier is 10800 seconds old and gives an empty array.
                long diff = currentDate.getTime() - oldDate.getTime();
                long seconds = diff / 1000;
                if(seconds > diffInSeconds)
                    return new byte[0];

                // The buffer is sized from the file length, and the file is read with a single
                // read call.
                int size = (int)file.length();
                byte[] bytes = new byte[size];
                try
                {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                }
                catch (FileNotFoundException e)
                {
                    // Read failures give an empty array, the same result as an expired file.
                    return new byte[0];
                }
                catch (Exception e)
                {
                    return new byte[0];
                }

                return bytes;
            }

            @Override
            public String getString(int columnIndex)
            {
                // A missing string value is returned as "".
                if(finalEntry.stringValue == null)
                    return "";

                return finalEntry.stringValue;
            }

            @Override
            public short getShort(int columnIndex)
            {
                // For booleans, the short comes from getLong: 1 for true, 0 for false or unset.
                // Other types use intValue, with -9 when it is unset.
                if(type.equals("boolean"))
                    return (short) getLong(columnIndex);
                if(finalEntry.intValue == null)
                    return -9;

                return finalEntry.intValue.shortValue();
            }

            @Override
            public int getInt(int columnIndex)
            {
                // -99999 marks an unset int.
                if(finalEntry.intValue == null)
                    return -99999;

                return finalEntry.intValue.intValue();
            }

            @Override
            public long getLong(int columnIndex)
            {
                // Chooses the field by query type: int reads intValue, boolean maps to 1 or 0, and
                // every other type reads longValue, with -99999 when the needed field is unset.
                if(type.equals("int"))
                {
                    if(finalEntry.intValue == null)
                        return -99999;

                    return finalEntry.intValue.longValue();
                }
                else if(type.equals("boolean"))
                {
                    if(finalEntry.booleanValue == null)
                        return 0;

                    return finalEntry.booleanValue ? 1 : 0;
                }
                else
                {
                    if(finalEntry.longValue == null)
                        return -99999;
                }

                return finalEntry.longValue.longValue();
            }

            @Override
            public float getFloat(int columnIndex)
            {
                if(finalEntry.floatValue == null)
                    return -99999;

                return finalEntry.floatValue;
            }

            @Override
            public double getDouble(int columnIndex)
            {
                // A float type returns floatValue widened to double; any other type returns
                // otherLongValue as a double, so 5 becomes 5.0. Either returns -99999 when its
                // field is unset.
                if(type.equals("float"))
                {
                    if(finalEntry.floatValue == null)
                        return -99999;

                    return finalEntry.floatValue.floatValue();
                }
                else
                {
                    if (finalEntry.otherLongValue == null)
                        return -99999;
                }

                return finalEntry.otherLongValue.longValue();
            }

            @Override
            public boolean isNull(int columnIndex)
            {
                return false;
            }

            @Override
            public int getType(int columnIndex)
            {
                // Maps the query type to a Cursor field type; "null" and any unlisted type give
                // FIELD_TYPE_NULL.
                switch (type)
                {
                    case "string":
                        return Cursor.FIELD_TYPE_STRING;
                    case "double":
                    case "float":
                        return Cursor.FIELD_TYPE_FLOAT;
                    case "int":
                    case "long":
                    case "boolean":
                        return Cursor.FIELD_TYPE_INTEGER;
                    case "image":
                    case "file":
                    case "blob":
                        return Cursor.FIELD_TYPE_BLOB;
                    default:
                        return Cursor.FIELD_TYPE_NULL;
                }
            }

            @Override
            public void deactivate()
            {

            }

            @Override
            public boolean requery()
            {
                return false;
            }

            @Override
            public void close()
            {
                // Only sets the flag that isClosed reports; the cursor holds no stream or database
                // handle.
                closed = true;
            }

            @Override
            public boolean isClosed()
            {
                return closed;
            }

            @Override
            public void registerContentObserver(ContentObserver observer)
            {

            }

            @Override
            public void unregisterContentObserver(ContentObserver observer)
            {

            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer)
            {

            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer)
            {

            }

            @Override
            public void setNotificationUri(ContentResolver cr, Uri uri)
            {

            }

            @Override
            public Uri getNotificationUri()
            {
                return null;
            }

            @Override
            public boolean getWantsAllOnMoveCalls()
            {
                return false;
            }

            @Override
            public void setExtras(Bundle extras)
            {

            }

            @Override
            public Bundle getExtras()
            {
                return null;
            }

            @Override
            public Bundle respond(Bundle extras)
            {
                // Returns the given extras bundle unchanged.
                return extras;
            }

            @Override
            public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer)
            {

            }
        };
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        checkCallerAllowed();

        // Updating is an insert into the same row or file; the count is 1 even when insert returns
        // null.
        insert(uri, values);
        return 1;
    }
}
