/*
 * Drives LoginActivity against a server that each test starts fresh and tearDown stops. login()
 * builds the screen, fills in the email and password, and clicks the login button. Success is
 * judged by the screen finishing and the stored session matching the server user's id and token.
 * Failure is judged by an error dialog, a screen that stays open, and no session.
 */
package com.tortetor.authentication;

import static com.tortetor.utils.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.tortetor.seer.R;
import com.tortetor.seer.ScreenTestSupport;
import com.tortetor.utils.TorteTor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private ReplacementServer server;

    @Before
    public void setUp() {
        // Each test gets a new server, so a user added in one test does not exist in the next.
        server = ScreenTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LoginActivity login(String email, String password) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.loginPassword)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
        return screen;
    }

    @Test
    public void aServerUserLogsInAndTheSessionIsStored() throws Exception {
        ReplacementServer.User user = server.addUser("ann@example.com", "secret");
        LoginActivity screen = login("ann@example.com", "secret");
        // The login answer arrives asynchronously, so the test waits for the screen to finish
        // before checking the session.
        until(screen::isFinishing);
        assertTrue(TorteTor.isLoggedIn());
        assertEquals(user.id, TorteTor.getSessionUserId());
        assertEquals(user.token, TorteTor.getSessionToken());
    }

    @Test
    public void aWrongPasswordKeepsTheUserLoggedOut() throws Exception {
        server.addUser("ann@example.com", "secret");
        LoginActivity screen = login("ann@example.com", "guess");
        until(() -> ShadowDialog.getLatestDialog() != null);
        // withText searches the dialog's whole view tree for a view showing the given text. A
        // non-null result means the message was shown.
        assertTrue(ScreenTestSupport.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Wrong email or password.") != null);
        assertFalse(screen.isFinishing());
        assertFalse(TorteTor.isLoggedIn());
    }
}
