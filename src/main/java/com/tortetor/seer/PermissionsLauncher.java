/*
 * Runnable that opens PermissionsActivity from the MainActivity given at construction each time it
 * runs, so the launch can be passed to anything that accepts a Runnable.
 */
package com.tortetor.seer;

import android.content.Intent;

import com.tortetor.settings.PermissionsActivity;

class PermissionsLauncher implements Runnable {
    final MainActivity activity;

    PermissionsLauncher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        activity.startActivity(intent);
    }
}
