/*
 * Runs the page screen against one ReplacementServer shared by the whole class, whose URL is
 * published through the system property before any activity starts. Before each test a new owner
 * and page are added. openPageAs then saves a session for the chosen user, opens
 * BottomNavigationActivity with the page id, and waits for the page name to appear. Tests save a
 * field with its own save button, or click the contribute button, and then check both the server's
 * stored page and the latest dialog. Together they cover an owner's edit, a visitor's draft,
 * refusal for an unverified email, an empty contribution, and publishing for moderators.
 */
package app.pageedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.tortetor.seer.R;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.Wait;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import stubs.server.ReplacementServer;

/** A community page opened as MainActivity's community card opens it (extra "page" = id). */
@RunWith(RobolectricTestRunner.class)
public class PageEditFragmentTest {
    private static ReplacementServer server;
    private ReplacementServer.User owner;
    private int pageId;
    private View content;

    @BeforeClass
    public static void startServer() {
        server = ReplacementServer.start();
        System.setProperty("seer.api.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void addPage() {
        // Setup runs before every test on the same server, so System.nanoTime keeps each owner's
        // email distinct.
        owner = server.addUser("owner" + System.nanoTime() + "@example.com", "secret");
        pageId = server.addPage("Brandenburg Gate (01)", owner.id);
    }

    private void openPageAs(ReplacementServer.User user) {
        // The token comes from the server, so the screen's requests are made as this user.
        TorteTor.saveSession(user.id, server.issueToken(user));
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), BottomNavigationActivity.class).putExtra("page", pageId);
        BottomNavigationActivity activity = Robolectric.buildActivity(BottomNavigationActivity.class, intent).setup().get();
        content = activity.findViewById(R.id.fragmentContainer);
        // The page loads asynchronously. The fields that edit() looks up by tag exist only once
        // the name has appeared.
        Wait.until(() -> "Brandenburg Gate (01)".equals(((TextView) content.findViewById(R.id.pageName)).getText().toString()));
    }

    private EditText edit(String field, String value) {
        // The tag is the field name. The save button is looked up inside the input's parent, so
        // each field is saved by its own button.
        EditText input = content.findViewWithTag(field);
        input.setText(value);
        ((View) input.getParent()).findViewById(R.id.fieldSave).performClick();
        // The input is returned so a test can later tell whether the screen has replaced that
        // view.
        return input;
    }

    @Test
    public void theOwnersFieldEditReachesTheServerAndShows() throws Exception {
        openPageAs(owner);
        EditText typed = edit("title", "Gate of Peace");
        Wait.until(() -> "Gate of Peace".equals(server.page(pageId).optString("title")));
        // The view tagged "title" becomes a different object once the screen rebuilds it after the
        // server has stored the value. The assertion then reads the rebuilt field.
        Wait.until(() -> content.findViewWithTag("title") != typed);
        assertEquals("Gate of Peace", ((EditText) content.findViewWithTag("title")).getText().toString());
    }

    @Test
    public void anotherUsersEditIsAContributionAndAnUnverifiedEmailIsAskedToVerify() throws Exception {
        ReplacementServer.User visitor = server.addUser("visitor" + System.nanoTime() + "@example.com", "secret");
        openPageAs(visitor);
        edit("note", "Open all night");
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(TorteTor.getLocalizedString(content.getContext(), "ThanksForContribution"), message(ShadowDialog.getLatestDialog()));
        // A non-owner's edit leaves the page's own "note" null; the value goes into the page's
        // "draft" object instead.
        assertTrue(server.page(pageId).isNull("note"));
        assertEquals("Open all night", server.page(pageId).getJSONObject("draft").getString("note"));

        // Marking the visitor unverified on the server makes the next edit fail with the
        // verification message. The draft keeps the first note, "Open all night".
        visitor.verified = false;
        // The thanks dialog is kept so the wait below can detect a newer dialog rather than this
        // one.
        Dialog thanks = ShadowDialog.getLatestDialog();
        edit("note", "Closed");
        Wait.until(() -> ShadowDialog.getLatestDialog() != thanks);
        assertEquals(TorteTor.getLocalizedString(content.getContext(), "EmailVerificationError"), message(ShadowDialog.getLatestDialog()));
        assertEquals("Open all night", server.page(pageId).getJSONObject("draft").getString("note"));
    }

    @Test
    public void anEmptyContributionIsRefusedAndATextIsThankedAndJoinsThePagesDraft() throws Exception {
        openPageAs(server.addUser("helper" + System.nanoTime() + "@example.com", "secret"));
        // With the contribution input still empty, clicking contribute produces the
        // "ThereWasAnError" dialog.
        content.findViewById(R.id.contributeButton).performClick();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(TorteTor.getLocalizedString(content.getContext(), "ThereWasAnError"), message(refused));

        ((EditText) content.findViewById(R.id.contributionInput)).setText("The gate is lit at night");
        content.findViewById(R.id.contributeButton).performClick();
        // Waits for a dialog other than the refusal. The accepted text is then stored under "text"
        // in the page's draft.
        Wait.until(() -> ShadowDialog.getLatestDialog() != refused);
        assertEquals(TorteTor.getLocalizedString(content.getContext(), "ThanksForContribution"), message(ShadowDialog.getLatestDialog()));
        assertEquals("The gate is lit at night", server.page(pageId).getJSONObject("draft").getString("text"));
    }

    @Test
    public void onlyModeratorsGetPublishingAndItReachesTheServer() {
        openPageAs(owner);
        assertEquals(View.GONE, content.findViewById(R.id.adminActions).getVisibility());

        // Ownership alone leaves the admin actions hidden. Only after privilege level 1 and a
        // content refresh do they become visible.
        TorteTor.setPrivilegeLevel(1);
        ((BottomNavigationActivity) content.getContext()).refreshContent();
        assertEquals(View.VISIBLE, content.findViewById(R.id.adminActions).getVisibility());
        content.findViewById(R.id.publishButton).performClick();
        Wait.until(() -> server.page(pageId).optBoolean("published"));
        // The button's label switching to "Unpublish" shows the screen has taken up the server's
        // published state.
        Wait.until(() -> "Unpublish".equals(((Button) content.findViewById(R.id.publishButton)).getText().toString()));
    }

    private static String message(Dialog dialog) {
        // Reads the dialog's standard message view, which both the thanks and the error dialogs
        // fill.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
