/*
 * Checks that a logged-in user's photo and text, shared from the share screen, arrive at the
 * replacement server as one experience. A fresh server is started before the test and stopped
 * after it. The test saves a session for a user made by that server, opens the share screen on a
 * generated photo file, types the text and taps share. It then polls the server until one
 * experience is recorded and checks its text and user id.
 */
package com.tortetor.community;

import static com.tortetor.utils.Wait.until;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ShareExperienceActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server with no users or
     * experiences left over.
     */
    private ReplacementServer server;

    @Before
    public void setUp() {
        server = ScreenTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sharesThePhotoWithItsTextForTheLoggedInUser() throws Exception {
        ReplacementServer.User user = server.addUser("ann@example.com", "secret");
        // The saved session is what ties the share to this user: the last assertion expects
        // user.id in the recorded experience.
        TorteTor.saveSession(user.id, server.issueToken(user));
        File photo = ScreenTestSupport.photo(RuntimeEnvironment.getApplication().getFilesDir(), "seerexport.jpg", Color.GRAY, 0);
        // The extra carries the photo as a file URI from toURI(), not as a plain absolute path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareExperienceActivity.class)
                .putExtra("photoAbsolutePath", photo.toURI().toString());
        ShareExperienceActivity screen = Robolectric.buildActivity(ShareExperienceActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.experienceText)).setText("A voice in the attic");
        screen.findViewById(R.id.shareExperienceButton).performClick();

        // The share completes after the click returns, so the test polls the server instead of
        // asserting at once.
        until(() -> server.experiences().size() == 1);
        assertEquals("A voice in the attic", server.experiences().get(0).getString("text"));
        assertEquals(user.id, server.experiences().get(0).getString("user"));
    }
}
