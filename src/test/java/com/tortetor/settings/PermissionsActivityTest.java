/*
 * Checks the two modes of the permissions button. When Android reports that a camera rationale
 * should be shown, the button reads RequestPermissions and asks for the camera and the microphone.
 * The screen then closes on the next resume once both are granted. Without a rationale, the button
 * reads OpenPermissionSettings and opens the app's details page in system settings.
 */
package com.tortetor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.widget.Button;

import com.tortetor.seer.R;
import com.tortetor.utils.TorteTor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    @Test
    public void requestsTheMissingPermissionsAndClosesOnceGranted() {
        // The flag is set before setup because the button label is checked straight after setup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity screen = controller.get();
        Button button = screen.findViewById(R.id.permissionsButton);
        assertEquals(TorteTor.getLocalizedString(screen, "RequestPermissions"), button.getText().toString());

        button.performClick();
        // containsAll allows the request to hold more permissions than these two.
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
        // Making the request alone does not close the screen.
        assertFalse(screen.isFinishing());

        // Granting does not notify the activity by itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The pause and resume cycle makes the activity look at the permissions again; with both
        // granted, it finishes.
        controller.pause().resume();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutRationaleItOpensTheAppSettings() {
        // No rationale flag is set here, so the package manager shadow's default of false selects
        // the settings route.
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        Button button = screen.findViewById(R.id.permissionsButton);
        assertEquals(TorteTor.getLocalizedString(screen, "OpenPermissionSettings"), button.getText().toString());
        button.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
