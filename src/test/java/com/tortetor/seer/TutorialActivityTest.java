/*
 * Walks TutorialActivity page by page; each page is a new activity built from the intent that the
 * previous page started when its next label was clicked. The collected titles are used to check
 * the page order, which pages show video, and that the printing page is left out. The next click
 * on the last page must finish it, add a check-in on the ReplacementServer, and set
 * hasShownTutorial.
 */
package com.tortetor.seer;

import static com.tortetor.utils.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tortetor.utils.TorteTor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    private ReplacementServer server;

    @Before
    public void setUp() {
        // A new server for each test, stopped in tearDown, so check-ins from one test never count
        // in another.
        server = ScreenTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void walksItsPagesAndChecksInAtTheEnd() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class);
        List<String> titles = new ArrayList<>();
        TutorialActivity page = null;
        // The loop stops once it holds nine titles and before clicking, which leaves the last
        // page's click to the check-in step below.
        while (intent != null) {
            page = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
            titles.add(((TextView) page.findViewById(R.id.titleTextView)).getText().toString());
            boolean video = page.findViewById(R.id.videoViewContainer).getVisibility() == View.VISIBLE;
            // The count is 1-based, so sizes 2 to 6 mean the second to the sixth page; only those
            // pages may show the video container, and every other page must hide it.
            assertEquals(video, titles.size() >= 2 && titles.size() <= 6);
            if (titles.size() == 9) break;
            page.findViewById(R.id.nextLabel).performClick();
            assertTrue(page.isFinishing());
            intent = shadowOf(page).getNextStartedActivity();
        }
        // the printing page is skipped while printing is off
        assertEquals("TorteTor Seer", titles.get(0));
        assertFalse(titles.contains(TorteTor.translate(page, "PrintYourArt")));
        assertEquals("You're ready!", titles.get(8));
        // On the last page a permission has been requested, and the shadow records it.
        assertNotNull(shadowOf(page).getLastRequestedPermission());

        // Counted before the final click, so the wait needs a check-in added by that click rather
        // than one from earlier.
        int checkIns = server.checkIns().size();
        page.findViewById(R.id.nextLabel).performClick();
        assertTrue(page.isFinishing());
        until(() -> server.checkIns().size() > checkIns && TorteTor.getBooleanPref("hasShownTutorial", false));
    }
}
