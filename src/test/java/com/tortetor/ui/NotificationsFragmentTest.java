/*
 * Runs the navigation activity in its notifications mode against one replacement backend shared by
 * the class. The first test adds a server notification and an unread inbox count. It expects one
 * list row joining title and body with a newline, and the inbox reset both locally and on the
 * server. The second test loads the list once, then points the API at a stopped server. It expects
 * a new activity to show the error dialog with an empty list.
 */
package com.tortetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.tortetor.seer.R;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.Wait;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import stubs.server.ReplacementServer;

/** BottomNavigationActivity with notifications=true, as MainActivity's inbox card opens it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = ReplacementServer.start();
        // The app finds its backend through this property.
        System.setProperty("seer.api.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void listsTheServersNotificationsAndResetsTheInbox() throws Exception {
        ReplacementServer.User user = server.addUser("reader@example.com", "secret");
        TorteTor.saveSession(user.id, server.issueToken(user));
        server.addNotification(user.id, "New page", "Tiergarten (03) has a page now");
        // Seeding the inbox at 1 lets the test see it drop to 0.
        TorteTor.setIntAll("inbox", 1);

        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), BottomNavigationActivity.class).putExtra("notifications", true);
        BottomNavigationActivity activity = Robolectric.buildActivity(BottomNavigationActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.notificationList);
        // The list fills after a network round trip, so the test waits for the row.
        Wait.until(() -> list.getAdapter().getCount() == 1);
        assertEquals("New page\nTiergarten (03) has a page now", list.getAdapter().getItem(0));
        // Opening the inbox drives the remote counter to 0, and the server's unread count follows.
        Wait.until(() -> TorteTor.getRemoteInt("inbox", -1) == 0);
        assertEquals(0, server.unreadCount(user.id));
    }

    @Test
    public void offlineTheInboxShowsTheErrorNotTheOldList() throws Exception {
        ReplacementServer.User user = server.addUser("offline@example.com", "secret");
        TorteTor.saveSession(user.id, server.issueToken(user));
        server.addNotification(user.id, "New page", "Tiergarten (03) has a page now");
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), BottomNavigationActivity.class).putExtra("notifications", true);
        // Loading the list successfully first means the empty list later shows the old rows were
        // not carried over.
        ListView first = Robolectric.buildActivity(BottomNavigationActivity.class, intent).setup().get().findViewById(R.id.notificationList);
        Wait.until(() -> first.getAdapter().getCount() == 1);

        // Starting and then stopping a server gives a URL whose port no longer answers, so
        // requests fail to connect.
        ReplacementServer gone = ReplacementServer.start();
        gone.stop();
        System.setProperty("seer.api.url", gone.url());
        try {
            BottomNavigationActivity activity = Robolectric.buildActivity(BottomNavigationActivity.class, intent).setup().get();
            // The error shows as a dialog; ShadowDialog keeps the most recent one shown.
            Wait.until(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals(TorteTor.getLocalizedString(activity, "ThereWasAnError"),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            assertEquals(0, ((ListView) activity.findViewById(R.id.notificationList)).getAdapter().getCount());
        } finally {
            // Restores the shared server's URL even when an assertion fails, because the other
            // test in the class uses it.
            System.setProperty("seer.api.url", server.url());
        }
    }
}
