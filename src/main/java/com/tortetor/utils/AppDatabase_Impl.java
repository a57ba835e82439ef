package com.tortetor.utils;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * What Room's annotation processor would generate for AppDatabase (Room finds it by this name);
 * written by hand because the DAO, PersistedValueDaoImpl, is already the hand-kept generated one.
 */
public final class AppDatabase_Impl extends AppDatabase {
    private volatile SettingsStore dao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `PersistedValues` (`key` TEXT NOT NULL, `intValue` INTEGER, `floatValue` REAL, `longValue` INTEGER, `doubleValue` INTEGER, `stringValue` TEXT, `booleanValue` INTEGER, PRIMARY KEY(`key`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `PersistedValues`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {}

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, "PersistedValues-1");
        return config.sqliteOpenHelperFactory.create(new SupportSQLiteOpenHelper.Configuration(config.context, config.name, callback, false, false));
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<>(), new HashMap<>(), "PersistedValues");
    }

    @Override
    public void clearAllTables() {
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `PersistedValues`");
    }

    @Override
    public SettingsStore cacheEntryDao() {
        if (dao == null) {
            synchronized (this) {
                if (dao == null) dao = new PersistedValueDaoImpl(this);
            }
        }
        return dao;
    }
}
