package com.tortetor.utils;

import android.content.Context;

/**
 * Pending in-app messages delivered by push: the community welcome snippet (a community page as
 * JSON) and timed in-app offers passed on to the screen's listener.
 */
public class InAppMessages {

    public interface InAppMessageListener {
        void onMessage(float totalMin, float remainingMin, String layout, String title, String description, String buttonLabel);
        void onDismissed();
    }

    private static String communitySnippet = null;
    private static InAppMessageListener listener;
    private static Runnable pending;

    public static boolean hasCommunityMessage(Context context) {
        return communitySnippet != null && !communitySnippet.equals("");
    }

    public static String getCommunitySnippet() {
        return communitySnippet;
    }

    public static void setCommunitySnippet(String snippet) {
        communitySnippet = snippet;
    }

    public static void clearCommunity() {
        communitySnippet = null;
    }

    public static void setListener(InAppMessageListener l) {
        listener = l;
        deliver();
    }

    /** Hands a received in-app message to the screen showing them, or to the next one to listen. */
    public static void show(float totalMin, float remainingMin, String layout, String title, String description, String buttonLabel) {
        pending = () -> listener.onMessage(totalMin, remainingMin, layout, title, description, buttonLabel);
        deliver();
    }

    private static void deliver() {
        Runnable message = pending;
        if (listener == null || message == null) return;
        pending = null;
        message.run();
    }

    /** Drops everything pending (on logout). */
    public static void reset() {
        communitySnippet = null;
        pending = null;
        if (listener != null) listener.onDismissed();
    }
}
