/*
 * Exposes single preference values from TorteTor to other apps through a ContentProvider query.
 * The query reads the URI's last path segment as the preference key and the segment before it as a
 * type category. It returns a one-row, one-column SharedPreferencesCursor that reads the value
 * from TorteTor's preference getters only when a typed getter is called. The delete, insert and
 * update overrides store nothing: they report 0 rows or a null URI.
 */
package com.tortetor.utils;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class SharedPreferencesContentProvider extends ContentProvider
{
    /**
     * Authority string, built once at class load by appending TorteTor.appVariant to a fixed
     * prefix.
     */
    public static String sharedPrefsAuthority = "com.tortetor.shared." + TorteTor.appVariant;

    public SharedPreferencesContentProvider()
    {

    }

    @Override
    public boolean onCreate()
    {
        return false;
    }

    /**
     * Takes the key from the last path segment and the category from the second-to-last segment,
     * then picks a Cursor field type. For example, a URI whose path is /int/volume gives the
     * segments [int, volume], the category "int", the type FIELD_TYPE_INTEGER and the key
     * "volume".
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {

        List<String> segments = uri.getPathSegments();
        String key = uri.getLastPathSegment();
        int size = segments.size();

        int type = Cursor.FIELD_TYPE_STRING;
        // The URI needs at least two path segments; with only one, size - 2 is -1 and get throws
        // IndexOutOfBoundsException.
        String category = segments.get(size - 2);
        // The match ignores case, so "INT" and "int" behave the same; any category not listed
        // keeps the FIELD_TYPE_STRING default.
        switch (category.toLowerCase())
        {
            case "blob":
            case "bool":
            case "boolean":
                // Boolean categories are reported as FIELD_TYPE_BLOB, so a caller that switches on
                // getType reads them along its blob path.
                type = Cursor.FIELD_TYPE_BLOB;
                break;
            case "int":
            case "long":
            case "integer":
                type = Cursor.FIELD_TYPE_INTEGER;
                break;
            case "float":
            case "double":
                type = Cursor.FIELD_TYPE_FLOAT;
                break;
        }

        // No value is read here; the cursor fetches it from preferences on each getter call, so a
        // change made between two calls shows up in the second one.
        return new SharedPreferencesCursor(key, type);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection,
                      @Nullable String[] selectionArgs) {

        // Nothing is removed, and the count of deleted rows is always 0.
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {

        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {

        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {

        return 0;
    }

    /**
     * Cursor over exactly one row and one column, bound to one preference key and one field type.
     */
    public static class SharedPreferencesCursor implements Cursor
    {
        /**
         * Stays 0: it starts at 0, and the only methods that assign it, moveToFirst and
         * moveToLast, set it to 0.
         */
        int position = 0;
        final String key;
        final int type;

        public SharedPreferencesCursor(String key, int type)
        {
            this.key = key;
            this.type = type;
            // Sets the row position to 0 before the cursor is returned.
            moveToFirst();
        }

        @Override
        public int getCount()
        {
            return 1;
        }

        @Override
        public int getPosition()
        {
            return position;
        }

        @Override
        public boolean move(int offset)
        {
            return false;
        }

        /**
         * Reports success for any requested position without changing the stored position.
         */
        @Override
        public boolean moveToPosition(int position)
        {
            return true;
        }

        @Override
        public boolean moveToFirst()
        {
            position = 0;
            return true;
        }

        @Override
        public boolean moveToLast()
        {
            position = 0;
            return true;
        }

        /**
         * Returning false means a caller that reads a row and then loops on moveToNext stops after
         * the single row.
         */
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
            return position == 0;
        }

        @Override
        public boolean isLast()
        {
            return position == 0;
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
            // The single column is named "value_" followed by the app variant, whatever index is
            // asked for.
            return "value_" + TorteTor.appVariant;
        }

        @Override
        public String[] getColumnNames()
        {
            return new String[]{"value_" + TorteTor.appVariant};
        }

        @Override
        public int getColumnCount()
        {
            return 1;
        }

        @Override
        public byte[] getBlob(int columnIndex)
        {
            return new byte[0];
        }

        @Override
        public String getString(int columnIndex)
        {
            // Reads the string preference stored under the key, with "" as the default when it is
            // absent.
            return TorteTor.getStringPref(key, "");
        }

        @Override
        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer)
        {

        }

        @Override
        public short getShort(int columnIndex)
        {
            return 0;
        }

        @Override
        public int getInt(int columnIndex)
        {
            // Reads the int preference under the key, with 0 as the default.
            return TorteTor.getIntPref(key, 0);
        }

        @Override
        public long getLong(int columnIndex)
        {
            // Reads the long preference under the key, with 0L as the default.
            return TorteTor.getLongPref(key, 0L);
        }

        @Override
        public float getFloat(int columnIndex)
        {
            // Reads the float preference under the key, with 0.0f as the default.
            return TorteTor.getFloatPref(key, 0.0f);
        }

        @Override
        public double getDouble(int columnIndex)
        {
            return 0;
        }

        @Override
        public boolean isNull(int columnIndex)
        {
            return false;
        }

        @Override
        public int getType(int columnIndex)
        {
            // Returns the field type chosen from the URI category in query, for every column
            // index.
            return type;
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

        }

        @Override
        public boolean isClosed()
        {
            return false;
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
            return null;
        }
    }
}
