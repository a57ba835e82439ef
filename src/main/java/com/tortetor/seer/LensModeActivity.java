/*
 * Mode menu for the lens. Each of the three mode buttons opens LensInstructionsActivity with
 * "beginningMode" set to "seer", "estes" or "ganzfeld" and closes this screen, and that string is
 * then carried on to the viewer. The AR settings button opens ARSettingsActivity and leaves this
 * screen open underneath. The close button only finishes. onCreate must inflate the layout before
 * any findViewById call, or the lookups return null.
 */
package com.tortetor.seer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class LensModeActivity extends Activity {

    View seerButton;
    View estesButton;
    View ganzfeldButton;
    Button closeButton;

    /**
     * Identical to the estes and ganzfeld handlers except for the mode string that is put in the
     * extra.
     */
    private void openSeerMode(View v) {
        Intent intent = new Intent(this, LensInstructionsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.putExtra("beginningMode", "seer");
        startActivity(intent);
        finish();
    }

    private void openEstesMode(View v) {
        Intent intent = new Intent(this, LensInstructionsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.putExtra("beginningMode", "estes");
        startActivity(intent);
        finish();
    }

    private void openGanzfeldMode(View v) {
        Intent intent = new Intent(this, LensInstructionsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.putExtra("beginningMode", "ganzfeld");
        startActivity(intent);
        finish();
    }

    /**
     * There is no finish here, so leaving settings returns the user to this menu.
     */
    private void openArSettings(View v) {
        Intent intent = new Intent(this, ARSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
    }

    private void closeScreen(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lens_mode);
        getWindow().setNavigationBarColor(getColor(R.color.navigation_bar));
        seerButton = findViewById(R.id.seerModeButton);
        seerButton.setOnClickListener(this::openSeerMode);
        estesButton = findViewById(R.id.estesModeButton);
        estesButton.setOnClickListener(this::openEstesMode);
        ganzfeldButton = findViewById(R.id.ganzfeldModeButton);
        ganzfeldButton.setOnClickListener(this::openGanzfeldMode);
        // This button is wired without being kept in a field, since nothing else touches it.
        findViewById(R.id.arSettingsButton).setOnClickListener(this::openArSettings);
        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this::closeScreen);
    }
}
