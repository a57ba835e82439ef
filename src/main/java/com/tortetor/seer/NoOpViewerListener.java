/*
 * Implements ScreenTransitionCallback with an empty body, holding no state.
 */
package com.tortetor.seer;

public final class NoOpViewerListener
        implements StereoscopicViewerActivity.ScreenTransitionCallback {
}
