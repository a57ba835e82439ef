/*
 * Stores keyed setting rows in the PersistedValues table through Room, mapping each SettingValue
 * to seven columns and back. Writes go through statement adapters built once in the constructor.
 * save upserts, trying an insert and falling back to an update, and delete removes by key, each
 * inside its own transaction. Reads build a pooled query, walk the cursor and rebuild SettingValue
 * objects field by field, closing the cursor and releasing the query in finally. The column named
 * doubleValue carries otherLongValue as an integer; floats are written as doubles and read back as
 * floats.
 */
package com.tortetor.utils;

import androidx.room.util.CursorUtil;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PersistedValueDaoImpl implements SettingsStore {
    private final androidx.room.RoomDatabase database;
    private final androidx.room.EntityInsertionAdapter insertAdapter;
    private final androidx.room.EntityDeletionOrUpdateAdapter deleteAdapter;
    /**
     * The upsert adapter: an insert statement paired with an update statement used as the
     * fallback. save() writes through it.
     */
    private final androidx.room.EntityUpsertionAdapter updateAdapter;

    public PersistedValueDaoImpl(androidx.room.RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        this.insertAdapter = new androidx.room.EntityInsertionAdapter(roomDatabase) {
            // Binds parameters 1 to 7 in the column order of the INSERT below. Each null field
            // binds SQL NULL, so an absent value comes back as null, not as zero.
            protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, SettingValue settingValue) {
                String key = settingValue.key;
                if (key == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, key);
                }
                if (settingValue.intValue == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, settingValue.intValue.intValue());
                }
                if (settingValue.floatValue == null) {
                    statement.bindNull(3);
                } else {
                    // floatValue is widened to double for binding; the read methods get it back
                    // with getFloat.
                    statement.bindDouble(3, settingValue.floatValue.floatValue());
                }
                if (settingValue.longValue == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, settingValue.longValue.longValue());
                }
                if (settingValue.otherLongValue == null) {
                    statement.bindNull(5);
                } else {
                    // otherLongValue is stored in the doubleValue column as an integer and is read
                    // back with getLong.
                    statement.bindLong(5, settingValue.otherLongValue.longValue());
                }
                String stringValue = settingValue.stringValue;
                if (stringValue == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, stringValue);
                }
                Boolean booleanValue = settingValue.booleanValue;
                // true is stored as 1 and false as 0; null stays NULL.
                Integer booleanAsInt = booleanValue == null ? null : Integer.valueOf(booleanValue.booleanValue() ? 1 : 0);
                if (booleanAsInt == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, booleanAsInt.intValue());
                }
            }

            @Override
            protected String createQuery() {
                // OR ABORT makes an insert that hits a constraint conflict throw, and backs out
                // this statement's changes.
                return "INSERT OR ABORT INTO `PersistedValues` (`key`,`intValue`,`floatValue`,`longValue`,`doubleValue`,`stringValue`,`booleanValue`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Object entity) {
                bind(statement, (SettingValue) entity);
            }
        };
        this.deleteAdapter = new androidx.room.EntityDeletionOrUpdateAdapter(roomDatabase) {
            // Only the key is bound because the DELETE matches on key alone. A null key binds
            // NULL, and in SQL `key` = NULL matches no row.
            protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, SettingValue settingValue) {
                String key = settingValue.key;
                if (key == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, key);
                }
            }

            @Override
            protected String createQuery() {
                return "DELETE FROM `PersistedValues` WHERE `key` = ?";
            }

            @Override
            protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Object entity) {
                bind(statement, (SettingValue) entity);
            }
        };
        // Room's upsert runs this insert first. When the insert fails on a unique-constraint
        // conflict, it runs the update statement for the same entity instead.
        this.updateAdapter = new androidx.room.EntityUpsertionAdapter(new androidx.room.EntityInsertionAdapter(roomDatabase) {
            @Override
            protected String createQuery() {
                return "INSERT INTO `PersistedValues` (`key`,`intValue`,`floatValue`,`longValue`,`doubleValue`,`stringValue`,`booleanValue`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Object entity) {
                bind(statement, (SettingValue) entity);
            }

            // This binding repeats the insert adapter's binding, and both must stay in step with
            // their seven-column lists.
            protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, SettingValue settingValue) {
                String key = settingValue.key;
                if (key == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, key);
                }
                if (settingValue.intValue == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, settingValue.intValue.intValue());
                }
                if (settingValue.floatValue == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindDouble(3, settingValue.floatValue.floatValue());
                }
                if (settingValue.longValue == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, settingValue.longValue.longValue());
                }
                if (settingValue.otherLongValue == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, settingValue.otherLongValue.longValue());
                }
                String stringValue = settingValue.stringValue;
                if (stringValue == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, stringValue);
                }
                Boolean booleanValue = settingValue.booleanValue;
                Integer booleanAsInt = booleanValue == null ? null : Integer.valueOf(booleanValue.booleanValue() ? 1 : 0);
                if (booleanAsInt == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, booleanAsInt.intValue());
                }
            }
        }, new androidx.room.EntityDeletionOrUpdateAdapter(roomDatabase) {
            @Override
            protected String createQuery() {
                // The key appears twice. Parameter 1 rewrites key to its own value and parameter 8
                // selects the row, so an update never changes a row's key.
                return "UPDATE `PersistedValues` SET `key` = ?,`intValue` = ?,`floatValue` = ?,`longValue` = ?,`doubleValue` = ?,`stringValue` = ?,`booleanValue` = ? WHERE `key` = ?";
            }

            @Override
            protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Object entity) {
                bind(statement, (SettingValue) entity);
            }

            protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, SettingValue settingValue) {
                String key = settingValue.key;
                if (key == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, key);
                }
                if (settingValue.intValue == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, settingValue.intValue.intValue());
                }
                if (settingValue.floatValue == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindDouble(3, settingValue.floatValue.floatValue());
                }
                if (settingValue.longValue == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, settingValue.longValue.longValue());
                }
                if (settingValue.otherLongValue == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, settingValue.otherLongValue.longValue());
                }
                String stringValue = settingValue.stringValue;
                if (stringValue == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, stringValue);
                }
                Boolean booleanValue = settingValue.booleanValue;
                Integer booleanAsInt = booleanValue == null ? null : Integer.valueOf(booleanValue.booleanValue() ? 1 : 0);
                if (booleanAsInt == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, booleanAsInt.intValue());
                }
                // The WHERE clause matches on the original key
                String whereKey = settingValue.key;
                if (whereKey == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, whereKey);
                }
            }
        });
    }

    /**
     * Reports that no type converters are needed, since every column is a plain SQLite type.
     */
    public static List getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public SettingValue findByKey(String key) {
        // acquire takes a pooled query with one argument slot, and release() in finally hands it
        // back. LIMIT 1 stops at the first match. SQLite table names are case-insensitive, so
        // persistedValues and PersistedValues name the same table.
        androidx.room.RoomSQLiteQuery query = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM persistedValues WHERE `key` = ? LIMIT 1", 1);
        // A null key binds NULL, which `key` = ? never matches, so the method then returns null.
        if (key == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, key);
        }
        // Room throws here if a suspending transaction is active on this thread.
        this.database.assertNotSuspendingTransaction();
        // false means the cursor is not copied into memory first, and no cancellation signal is
        // passed.
        Cursor cursor = androidx.room.util.DBUtil.query(this.database, query, false, null);
        try {
            // Columns are looked up by name, so their order in the table does not matter; a
            // missing column throws IllegalArgumentException.
            int keyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "key");
            int intValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "intValue");
            int floatValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "floatValue");
            int longValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longValue");
            int doubleValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "doubleValue");
            int stringValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "stringValue");
            int booleanValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "booleanValue");
            SettingValue settingValue = null;
            Integer booleanAsInt = null;
            // With no matching row, settingValue stays null, and that is what callers get for an
            // unknown key.
            if (cursor.moveToFirst()) {
                // The key goes to the constructor and the other fields are assigned one by one,
                // with NULL columns kept as null.
                SettingValue row = new SettingValue(cursor.isNull(keyIndex) ? null : cursor.getString(keyIndex));
                if (cursor.isNull(intValueIndex)) {
                    row.intValue = null;
                } else {
                    row.intValue = Integer.valueOf(cursor.getInt(intValueIndex));
                }
                if (cursor.isNull(floatValueIndex)) {
                    row.floatValue = null;
                } else {
                    row.floatValue = Float.valueOf(cursor.getFloat(floatValueIndex));
                }
                if (cursor.isNull(longValueIndex)) {
                    row.longValue = null;
                } else {
                    row.longValue = Long.valueOf(cursor.getLong(longValueIndex));
                }
                if (cursor.isNull(doubleValueIndex)) {
                    row.otherLongValue = null;
                } else {
                    row.otherLongValue = Long.valueOf(cursor.getLong(doubleValueIndex));
                }
                if (cursor.isNull(stringValueIndex)) {
                    row.stringValue = null;
                } else {
                    row.stringValue = cursor.getString(stringValueIndex);
                }
                if (!cursor.isNull(booleanValueIndex)) {
                    booleanAsInt = Integer.valueOf(cursor.getInt(booleanValueIndex));
                }
                // Any nonzero integer reads as true, e.g. a stored 2 gives true; NULL stays null.
                row.booleanValue = booleanAsInt != null ? Boolean.valueOf(booleanAsInt.intValue() != 0) : null;
                settingValue = row;
            }
            return settingValue;
        } finally {
            // The cursor closes before the query returns to the pool, and both steps run even when
            // a column lookup throws.
            cursor.close();
            query.release();
        }
    }

    @Override
    public void save(SettingValue settingValue) {
        // The write and setTransactionSuccessful() are inside try, with endTransaction() in finally.
        // This way endTransaction() runs even when the write throws, and setTransactionSuccessful()
        // is reached only after a successful write.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.updateAdapter.upsert(settingValue);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void delete(SettingValue settingValue) {
        // Same ordering as save(): endTransaction() in finally runs whether or not the delete throws.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // handle returns the number of deleted rows, which is dropped here, so deleting an
            // absent key is not an error.
            this.deleteAdapter.handle(settingValue);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List getAll() {
        // There are no arguments and no ORDER BY, so rows come back in whatever order SQLite
        // yields them.
        androidx.room.RoomSQLiteQuery query = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM persistedValues", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = androidx.room.util.DBUtil.query(this.database, query, false, null);
        try {
            int keyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "key");
            int intValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "intValue");
            int floatValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "floatValue");
            int longValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longValue");
            int doubleValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "doubleValue");
            int stringValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "stringValue");
            int booleanValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "booleanValue");
            // The list is sized to the row count up front; an empty table gives an empty list, not
            // null.
            ArrayList rows = new ArrayList(cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits each row once.
            while (cursor.moveToNext()) {
                SettingValue settingValue = new SettingValue(cursor.isNull(keyIndex) ? null : cursor.getString(keyIndex));
                if (cursor.isNull(intValueIndex)) {
                    settingValue.intValue = null;
                } else {
                    settingValue.intValue = Integer.valueOf(cursor.getInt(intValueIndex));
                }
                if (cursor.isNull(floatValueIndex)) {
                    settingValue.floatValue = null;
                } else {
                    settingValue.floatValue = Float.valueOf(cursor.getFloat(floatValueIndex));
                }
                if (cursor.isNull(longValueIndex)) {
                    settingValue.longValue = null;
                } else {
                    settingValue.longValue = Long.valueOf(cursor.getLong(longValueIndex));
                }
                if (cursor.isNull(doubleValueIndex)) {
                    settingValue.otherLongValue = null;
                } else {
                    settingValue.otherLongValue = Long.valueOf(cursor.getLong(doubleValueIndex));
                }
                if (cursor.isNull(stringValueIndex)) {
                    settingValue.stringValue = null;
                } else {
                    settingValue.stringValue = cursor.getString(stringValueIndex);
                }
                // Same boolean mapping as findByKey: nonzero reads as true, zero as false, NULL as
                // null.
                settingValue.booleanValue = cursor.isNull(booleanValueIndex) ? null : Boolean.valueOf(cursor.getInt(booleanValueIndex) != 0);
                rows.add(settingValue);
            }
            return rows;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
