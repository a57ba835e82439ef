package com.tortetor.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tortetor.seer.R;

/**
 * The attributions text (localized key "AttributionsText"); a tap closes it.
 */
public class AttributionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attributions);
    }

    public void closeButton(View view) {
        finish();
    }
}
