package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which needs Google Play
 * services and Google's Maven repository, neither reachable here. It keeps the logged events in memory.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Every event logged in this process, oldest first. */
    public final List<Event> events = new ArrayList<>();

    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(new Event(name, params == null ? null : new Bundle(params)));
    }
}
