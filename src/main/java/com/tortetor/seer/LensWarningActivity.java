/*
 * Warning step before the lens flow. The close button finishes the screen. Any other view sent to
 * onClick moves on and closes this screen: to LensInstructionsActivity when TorteTor.hasGyroscope
 * is set, otherwise to LensModeActivity so a mode can be chosen first.
 */
package com.tortetor.seer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tortetor.utils.TorteTor;

public class LensWarningActivity extends Activity {

    public void onClick(View v) {
        if (v.getId() == R.id.closeButton) {
            finish();
        } else if (TorteTor.hasGyroscope) {
            // No "beginningMode" extra is added, so the instructions screen finds no extras and
            // keeps its "calibrate" default.
            Intent intent = new Intent(this, LensInstructionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, LensModeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(intent);
            finish();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setNavigationBarColor(getColor(R.color.navigation_bar));
        setContentView(R.layout.activity_lens_warning);
    }
}
