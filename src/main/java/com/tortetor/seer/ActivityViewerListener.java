/*
 * Implements the viewer's ScreenTransitionCallback and keeps the activity passed at construction
 * in a public final field.
 */
package com.tortetor.seer;

public final class ActivityViewerListener implements StereoscopicViewerActivity.ScreenTransitionCallback {
    public final StereoscopicViewerActivity activity;

    public ActivityViewerListener(StereoscopicViewerActivity stereoscopicViewerActivity) {
        this.activity = stereoscopicViewerActivity;
    }
}
