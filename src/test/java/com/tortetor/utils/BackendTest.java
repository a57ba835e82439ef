/*
 * Exercises the app's network helpers against a replacement backend that is started fresh for each
 * test. The app reaches it through the seer.api.url and seer.referral.url properties. One test
 * runs a check-in whose reply sets roles, features, messages, a subscription and the inbox, then
 * revokes the token and expects a logout. Other tests cover how GET failures are reported, image
 * and file downloads, error reports, the referral lookup, logout, and which host receives the
 * Authorization header. Callbacks write into arrays that Wait.until polls.
 */
package com.tortetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import stubs.server.ReplacementServer;

/** Check-in and the network helpers against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * Created anew for each test, so users and files added in one test never reach another.
     */
    private ReplacementServer server;
    /**
     * Holds the outcome, status and body from the last callback; slot 0 stays null until a
     * callback arrives.
     */
    private final Object[] result = new Object[3];

    @Before
    public void startServer() {
        server = ReplacementServer.start();
        // The referral endpoint answers with this referrer, which the later test expects in the
        // referrer preference.
        server.setReferrer("autumn");
        System.setProperty("seer.api.url", server.url());
        System.setProperty("seer.referral.url", server.url() + "/checkreferral.php");
    }

    @After
    public void stopServer() {
        server.stop();
        // Both properties go back to a fixed loopback address, so requests after this test do not
        // aim at the stopped server's port.
        System.setProperty("seer.api.url", "http://127.0.0.1:9");
        System.setProperty("seer.referral.url", "http://127.0.0.1:9/checkreferral.php");
    }

    @Test
    public void checkInAppliesTheReplyAndA4xxLogsOut() throws Exception {
        ReplacementServer.User user = server.addUser("user@example.com", "pw");
        // The moderator role is what makes isModerator true after the check-in.
        user.roles = "moderator";
        server.addNotification(user.id, "Hi", "text");
        server.setFeature("seerPrinting", true);
        server.setGlobalMessage("Hello", "Sub", "settings", "info", null);
        server.setNextCheckInDelay(3600000);
        // The expiry is one day ahead (86400000 ms), so the subscription is still running and
        // isPremium holds.
        server.addSubscription(new JSONObject().put("product", "seer_subscription").put("app", "seer")
                .put("subscription_expiry", System.currentTimeMillis() + 86400000L).put("original_transaction_id", "o1").put("user", user.id));
        TorteTor.saveSession(user.id, server.issueToken(user));

        boolean[] done = {false};
        // The one-element array lets the lambda set a flag that the wait can read.
        TorteTor.checkIn(true, false, () -> done[0] = true);
        Wait.until(() -> done[0]);
        assertTrue(TorteTor.isPremium());
        assertTrue(TorteTor.isModerator());
        // These values are written asynchronously, so they are polled together.
        Wait.until(() -> TorteTor.getSharedBoolean("seerPrinting", false) && TorteTor.getInt("inbox", 0) == 1
                && TorteTor.getString("globalMessage", "").equals("Hello") && !TorteTor.getRemoteString("nextCheckInDate", "").isEmpty());
        // The message kind "info" is stored as the icon name ic_baseline_info_24.
        assertEquals("ic_baseline_info_24", TorteTor.getString("globalIcon", ""));
        // The first recorded check-in has seerPrinting set to true.
        assertTrue(server.checkIns().get(0).getBoolean("seerPrinting"));

        // The session keeps the old token, which no longer matches, so the next check-in is
        // refused with a client error.
        user.token = "revoked";
        done[0] = false;
        TorteTor.checkIn(true, false, () -> done[0] = true);
        Wait.until(() -> done[0]);
        assertFalse(TorteTor.isLoggedIn());
        // Besides ending the session, the refusal raises showLoggedOutError and clears the remote
        // userId.
        Wait.until(() -> TorteTor.getBooleanPref("showLoggedOutError", false) && TorteTor.getRemoteString("userId", "").isEmpty());
    }

    /**
     * Records a success as "ok" and a failure as "error", each with its status and body.
     */
    private HttpRequest.ResponseListener recorder() {
        return new HttpRequest.ResponseListener() {
            @Override public void onSuccess(int status, JSONObject body) { result[0] = "ok"; result[1] = status; result[2] = body; }
            @Override public void onError(String url, int status, JSONObject body) { result[0] = "error"; result[1] = status; result[2] = body; }
        };
    }

    /**
     * Slot 0 is cleared first so that the wait sees this request's reply and not an earlier one.
     */
    private void get(String path) {
        result[0] = null;
        TorteTor.getRequest(path, null, false, ApplicationProvider.getApplicationContext(), recorder());
        Wait.until(() -> result[0] != null);
    }

    @Test
    public void clientErrorPaths() {
        get("/no/such/route");
        assertEquals("error", result[0]);
        assertEquals(404, result[1]);
        server.putFile("/plain.txt", "text/plain", "not json".getBytes());
        get("/plain.txt");
        assertEquals("error", result[0]);
        assertEquals(200, result[1]);
        assertNull(result[2]);
        // Nothing answers at this address, so the failure is reported with status 0.
        System.setProperty("seer.api.url", "http://127.0.0.1:9");
        get("/checkin");
        assertEquals("error", result[0]);
        assertEquals(0, result[1]);
    }

    @Test
    public void imagesFilesErrorReportReferralAndLogout() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG, so the client can decode a Bitmap from the reply.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.putFile("/img.png", "image/png", png.toByteArray());
        server.putFile("/clip.mp4", "video/mp4", new byte[]{1, 2, 3});
        Object[] loaded = new Object[2];
        TorteTor.loadImage(server.url() + "/img.png", new TorteTor.ImageCallback() {
            @Override public void onFailure(int statusCode) { loaded[0] = statusCode; }
            @Override public void onStarted() {}
            @Override public void onLoaded(Bitmap b) { loaded[0] = b; }
        });
        // Asked to save as word.v2.tmp, the client saves word.mp4 (checked below), so the
        // extension follows the video/mp4 reply and not the given name.
        TorteTor.fetchFile("/clip.mp4", "GET", null, "word.v2.tmp", new TorteTor.FileCallback() {
            @Override public void onFailure(int statusCode) { loaded[1] = statusCode; }
            @Override public void onStarted() {}
            @Override public void onLoaded(File f) { loaded[1] = f; }
        });
        Wait.until(() -> loaded[0] != null && loaded[1] != null);
        assertTrue(loaded[0] instanceof Bitmap);
        // A loaded image is also cached under its full URL.
        assertNotNull(TorteTor.getInstance().imageCache.getBitmap(server.url() + "/img.png"));
        assertEquals("word.mp4", ((File) loaded[1]).getName());

        TorteTor.sendErrorReport(app, new IllegalStateException("broken"), "while testing");
        // Only the first report reaches the server; the wait below expects exactly one.
        TorteTor.sendErrorReport(app, new IllegalStateException("again"), "only the first is sent");
        TorteTor.sendReferral("seer", "android");
        Wait.until(() -> server.errorReports().size() == 1 && TorteTor.getStringPref("referrer", "").equals("autumn"));
        assertTrue(server.errorReports().get(0).getString("exception").contains("broken"));

        ReplacementServer.User user = server.addUser("u@example.com", "pw");
        TorteTor.saveSession(user.id, server.issueToken(user));
        result[0] = null;
        // Logout clears the user's token on the server as well as the local session.
        TorteTor.logout(recorder());
        Wait.until(() -> result[0] != null);
        assertEquals("ok", result[0]);
        assertFalse(TorteTor.isLoggedIn());
        assertNull(user.token);
    }

    @Test
    public void credentialsGoToTheApiHostAlone() throws Exception {
        // another host, which notes the Authorization header of each request
        List<String> seen = new ArrayList<>();
        // Port 0 picks any free port. The handler notes the path and Authorization header of each
        // request and answers with three bytes typed as video.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            synchronized (seen) { seen.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Authorization")); }
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            ex.sendResponseHeaders(200, 3);
            try (OutputStream os = ex.getResponseBody()) { os.write(new byte[]{1, 2, 3}); }
        });
        other.start();
        String otherUrl = "http://127.0.0.1:" + other.getAddress().getPort();
        try {
            ReplacementServer.User user = server.addUser("u@example.com", "pw");
            TorteTor.saveSession(user.id, server.issueToken(user));
            Object[] loaded = new Object[1];
            // A full URL on a host other than the API host, so this request arrives without
            // credentials and is recorded as "null".
            TorteTor.fetchFile(otherUrl + "/clip.mp4", "GET", null, "clip.tmp", new TorteTor.FileCallback() {
                @Override public void onFailure(int statusCode) { loaded[0] = statusCode; }
                @Override public void onStarted() {}
                @Override public void onLoaded(File f) { loaded[0] = f; }
            });
            Wait.until(() -> loaded[0] != null);
            // an image named by its path on the API host is fetched with the user's credentials
            System.setProperty("seer.api.url", otherUrl);
            TorteTor.loadImage("/page/1/banner", null);
            // Locks on the same list as the handler, whose requests run on the HTTP server's
            // threads.
            Wait.until(() -> { synchronized (seen) { return seen.size() == 2; } });
            assertEquals("/clip.mp4 null", seen.get(0));
            assertTrue(seen.get(1).startsWith("/page/1/banner Basic "));
        } finally {
            // Stopped at once in finally, so the port is freed even if an assertion fails.
            other.stop(0);
        }
    }
}
