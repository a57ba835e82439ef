/*
 * Lists the sibling apps by variant name and package name. BillingManager.put walks this list to
 * write each subscription key into every app's content provider, including this app's own.
 */
package com.tortetor.billing;

import java.util.Arrays;
import java.util.List;

/**
 * The sibling apps sharing one store (each through its own content provider), this one included.
 */
public final class AppRegistry {
    public static final class AppEntry {
        public final String variant;
        public final String packageName;

        AppEntry(String variant, String packageName) {
            this.variant = variant;
            this.packageName = packageName;
        }
    }

    public static final List<AppEntry> APPS = Arrays.asList(
            new AppEntry("original", "appdev.tortetor"),
            new AppEntry("sls", "appdev.ghosttubesls"),
            new AppEntry("vox", "com.tortetor.vox"),
            new AppEntry("seer", "com.tortetor.seer"),
            new AppEntry("evp", "com.tortetor.evp"));

    private AppRegistry() {}
}
