package com.tortetor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Push messages. The data payload uses the names of the prefs MainActivity shows as cards:
 * globalMessage (with globalAction, globalTapAction, globalIcon, globalImageURL), recommendedVideoId
 * (with recommendedVideoMessage, recommendedVideoAction), recommendedLinkUrl (with
 * recommendedLinkMessage, recommendedLinkAction) and inbox (unread count); communityPage (a community
 * page as JSON) is the community welcome card, and inAppTitle (with inAppDescription, inAppButtonLabel,
 * inAppLayout, inAppTotalMin, inAppRemainingMin) a timed in-app message for the screen's listener. A
 * received message is stored and announced with the local broadcast "inapp-message"; a tapped
 * notification opens the launcher with the same payload as extras, which handleIntent stores.
 */
public class FBMessagingService extends FirebaseMessagingService {
    static final String[] GLOBAL_KEYS = {"globalMessage", "globalAction", "globalTapAction", "globalIcon", "globalImageURL"};
    static final String[] VIDEO_KEYS = {"recommendedVideoId", "recommendedVideoMessage", "recommendedVideoAction"};
    static final String[] LINK_KEYS = {"recommendedLinkUrl", "recommendedLinkMessage", "recommendedLinkAction"};
    static final String[] IN_APP_KEYS = {"inAppTitle", "inAppDescription", "inAppButtonLabel", "inAppLayout", "inAppTotalMin", "inAppRemainingMin"};

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (store(message.getData())) {
            announce(this);
        }
    }

    /**
     * Stores the push payload a launch intent carries; its extras are removed once stored, so a
     * later resume with the same intent does not show the message again.
     */
    public static void handleIntent(Intent intent, Activity activity) {
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null) data.put(key, value.toString());
        }
        if (!store(data)) return;
        for (String[] keys : new String[][]{GLOBAL_KEYS, VIDEO_KEYS, LINK_KEYS, IN_APP_KEYS, {"inbox", "communityPage"}}) {
            for (String key : keys) intent.removeExtra(key);
        }
        announce(activity);
    }

    static boolean store(Map<String, String> data) {
        boolean stored = false;
        if (data.containsKey("globalMessage")) {
            storeStrings(data, GLOBAL_KEYS);
            TorteTor.setBooleanPref("hasGlobalMessage", true);
            stored = true;
        }
        if (data.containsKey("recommendedVideoId")) {
            storeStrings(data, VIDEO_KEYS);
            TorteTor.setBooleanPref("hasRecommendedVideo", true);
            stored = true;
        }
        if (data.containsKey("recommendedLinkUrl")) {
            storeStrings(data, LINK_KEYS);
            TorteTor.setBooleanPref("hasRecommendedLink", true);
            stored = true;
        }
        if (data.containsKey("inbox")) {
            try {
                TorteTor.setIntAll("inbox", Integer.parseInt(data.get("inbox")));
                stored = true;
            } catch (NumberFormatException e) {
            }
        }
        if (data.containsKey("communityPage")) {
            InAppMessages.setCommunitySnippet(data.get("communityPage"));
            stored = true;
        }
        if (data.containsKey("inAppTitle")) {
            InAppMessages.show(minutes(data.get("inAppTotalMin")), minutes(data.get("inAppRemainingMin")), data.get("inAppLayout"),
                    data.get("inAppTitle"), data.get("inAppDescription"), data.get("inAppButtonLabel"));
            stored = true;
        }
        return stored;
    }

    private static float minutes(String value) {
        try {
            return Float.parseFloat(value);
        } catch (RuntimeException e) {
            return 0f;
        }
    }

    private static void storeStrings(Map<String, String> data, String[] keys) {
        for (String key : keys) {
            String value = data.get(key);
            TorteTor.setStringPref(key, value == null ? "" : value);
        }
    }

    private static void announce(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("inapp-message"));
    }
}
