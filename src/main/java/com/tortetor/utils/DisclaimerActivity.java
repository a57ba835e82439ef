package com.tortetor.utils;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.tortetor.seer.R;

/**
 * Shown by MainActivity until accepted; accepting stores the local pref "disclaimerAccepted".
 * Going back without accepting closes the app, since MainActivity would only open this again.
 */
public class DisclaimerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        ((TextView) findViewById(R.id.disclaimerTitle)).setText(TorteTor.getLocalizedString(this, "Disclaimer"));
        ((TextView) findViewById(R.id.disclaimerText)).setText(TorteTor.getLocalizedString(this, "DisclaimerDescription"));
        Button accept = findViewById(R.id.acceptButton);
        accept.setText(TorteTor.getLocalizedString(this, "Accept"));
        accept.setOnClickListener(v -> {
            TorteTor.setBooleanPref("disclaimerAccepted", true);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
