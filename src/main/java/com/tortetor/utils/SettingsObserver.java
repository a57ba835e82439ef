package com.tortetor.utils;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Runs its callback whenever the observed settings change (MainActivity watches the volume).
 */
public class SettingsObserver extends ContentObserver {
    private final Runnable onChanged;

    public SettingsObserver(Handler handler, Runnable onChanged) {
        super(handler);
        this.onChanged = onChanged;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        onChanged.run();
    }
}
