package com.tortetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.tortetor.seer.R;
import com.tortetor.utils.TorteTor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubs.server.ReplacementServer;

/** J24: BottomNavigationActivity with notifications=true, as MainActivity's inbox card opens it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = ReplacementServer.start();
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
        TorteTor.setIntAll("inbox", 1);

        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), BottomNavigationActivity.class).putExtra("notifications", true);
        BottomNavigationActivity activity = Robolectric.buildActivity(BottomNavigationActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.notificationList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("New page\nTiergarten (03) has a page now", list.getAdapter().getItem(0));
        waitFor(() -> TorteTor.getRemoteInt("inbox", -1) == 0);
        assertEquals(0, server.unreadCount(user.id));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
