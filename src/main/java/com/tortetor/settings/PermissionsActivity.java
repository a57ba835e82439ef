/*
 * Shows a permission prompt with a permissions button and a cancel button, and closes itself once
 * every permission is present. onCreate wires both buttons and labels the permissions button by
 * whether the core media permissions are already granted. A click repeats that same test to choose
 * between opening the app settings and requesting the missing permissions. onResume checks again
 * each time the screen returns to the foreground, so it finishes when the user comes back from
 * settings or a request dialog with all permissions granted.
 */
package com.tortetor.settings;

import com.tortetor.seer.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tortetor.utils.PermissionUtils;
import com.tortetor.utils.StringUtilsKt;

public final class PermissionsActivity extends Activity {

    public Button permissionsButton;
    public Button cancelButton;

    /** Returns the permissions button. */
    public final Button getPermissionsButton() {
        return this.permissionsButton;
    }

    /** Sets the permissions button. */
    public final void setPermissionsButton(Button button) {
        this.permissionsButton = button;
    }

    /** Returns the cancel button. */
    public final Button getCancelButton() {
        return this.cancelButton;
    }

    /** Sets the cancel button. */
    public final void setCancelButton(Button button) {
        this.cancelButton = button;
    }

    /** Initializes the permission prompt. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissionsActivity);
        getWindow().setNavigationBarColor(getColor(R.color.navigationBar));

        setPermissionsButton(findViewById(R.id.permissionsButton));

        setCancelButton(findViewById(R.id.cancelButton));

        // The listeners call the getters, so both buttons must already be assigned by the two
        // lines above.
        getPermissionsButton().setOnClickListener((v) -> onPermissionsClick(this, v));
        getCancelButton().setOnClickListener((v) -> onCancelClick(this, v));
        if (PermissionUtils.hasCoreMediaPermissions(this)) {
            getPermissionsButton().setText(StringUtilsKt.localizeString("OpenPermissionSettings"));
            return;
        }
        getPermissionsButton().setText(StringUtilsKt.localizeString("RequestPermissions"));
    }

    /** Closes the screen once all permissions are granted. */
    @Override
    protected void onResume() {
        super.onResume();
        // This runs after onCreate and after every return to the foreground, so permissions
        // granted elsewhere close the screen without any button press.
        if (PermissionUtils.hasAllPermissions(this)) {
            finish();
        }
    }

    /** Opens the app settings or requests the missing permissions. */
    public final void handlePermissionsAction() {
        // This is the same test that chose the button's label in onCreate, so the action matches
        // the label as long as nothing has changed since then.
        if (PermissionUtils.hasCoreMediaPermissions(this)) {
            PermissionUtils.openAppSettings(this);
            return;
        }

        PermissionUtils.requestMissingPermissions(this);
    }

    /** Closes this screen. */
    public final void closeScreen() {
        // Cancel only closes the screen and leaves every permission as it is.
        finish();
    }

    /** Handles the permissions button. */
    private static void onPermissionsClick(final PermissionsActivity activity, View v) {
        activity.handlePermissionsAction();
    }

    /** Handles the cancel button. */
    private static void onCancelClick(final PermissionsActivity activity, View v) {
        activity.closeScreen();
    }
}
