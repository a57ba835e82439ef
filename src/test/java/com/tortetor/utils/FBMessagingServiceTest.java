/*
 * Checks how in-app message payloads reach the listener held by InAppMessages. Extras on a launch
 * intent are taken off by handleIntent and held while no listener is set, then delivered once one
 * registers. A push received by the messaging service goes to the same listener. Each delivery is
 * recorded as one space-joined line, so the parsed fields can be compared as text.
 */
package com.tortetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Push payloads handed to the screen's in-app message listener. */
@RunWith(RobolectricTestRunner.class)
public class FBMessagingServiceTest {
    /**
     * Each delivered message, as its six fields joined by spaces.
     */
    private final List<String> messages = new ArrayList<>();

    // MainActivity stores a tapped notification's extras before it sets its listener: the message waits for it
    @Test
    public void inAppMessageReachesTheListener() {
        // With the static listener cleared, the launch message has nowhere to go and must be held.
        InAppMessages.setListener(null);
        Intent launch = new Intent().putExtra("inAppTitle", "Last minutes").putExtra("inAppDescription", "Go further")
                .putExtra("inAppButtonLabel", "Upgrade").putExtra("inAppLayout", "banner").putExtra("inAppTotalMin", "60").putExtra("inAppRemainingMin", "5");
        FBMessagingService.handleIntent(launch, Robolectric.setupActivity(Activity.class));
        // handleIntent removes the extras from the intent it handled.
        assertFalse(launch.hasExtra("inAppTitle"));
        // No listener yet, so nothing has been delivered.
        assertTrue(messages.isEmpty());
        InAppMessages.setListener(new InAppMessages.InAppMessageListener() {
            @Override
            public void onMessage(float totalMin, float remainingMin, String layout, String title, String description, String buttonLabel) {
                messages.add(totalMin + " " + remainingMin + " " + layout + " " + title + " " + description + " " + buttonLabel);
            }

            @Override
            public void onDismissed() {
            }
        });
        // Registering the listener delivers the held message at once; the minute strings "60" and
        // "5" arrive as the floats 60.0 and 5.0.
        assertEquals("[60.0 5.0 banner Last minutes Go further Upgrade]", messages.toString());

        Bundle data = new Bundle();
        data.putString("inAppTitle", "Offer");
        // A push carrying only a title: the missing minutes become 0.0 and the other text fields
        // arrive as null.
        Robolectric.setupService(FBMessagingService.class).onMessageReceived(new RemoteMessage(data));
        assertEquals("0.0 0.0 null Offer null null", messages.get(1));
    }
}
