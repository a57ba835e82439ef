/*
 * Checks that ConsentUtils and ConsentController pass status requests and form loading through to
 * the consent SDK classes. Under the test's stock Application, the status comes back as not
 * required.
 */
package consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The consent calls reach the SDK stand-in, where consent is not required. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConsentUtilsTest {
    @Test
    public void statusRequestAndFormReachTheSdk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConsentController controller = ConsentUtils.getConsentInformation(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();

        // The success callback records "updated", and any failure records its message.
        controller.requestConsent(activity, new ConsentParams(), () -> events.add("updated"), e -> events.add(e.getMessage()));
        ConsentUtils.loadConsent(activity, loader -> loader.load(activity, error -> {
            assertNull(error);
            // The form is dismissed with no error.
            events.add("dismissed");
        }), e -> events.add(e.getMessage()));

        // getStatus returns the ordinal of NOT_REQUIRED, as an int.
        assertEquals(ConsentController.ConsentStatus.NOT_REQUIRED.ordinal(), controller.getStatus());
        // The update comes before the dismissal, and no error messages were recorded.
        assertEquals(List.of("updated", "dismissed"), events);
    }
}
