package com.tortetor.utils;

/**
 * The Room database behind TorteTorContentProvider: one table, PersistedValues (see AppDatabase_Impl).
 */
public abstract class AppDatabase extends androidx.room.RoomDatabase {
    public abstract SettingsStore cacheEntryDao();
}
