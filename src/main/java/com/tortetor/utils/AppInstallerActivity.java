package com.tortetor.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.tortetor.seer.R;

/**
 * Offers to install a sibling app that is not on the device: extra "app" holds its package name;
 * install opens its store page (the Play Store app, else the web page).
 */
public class AppInstallerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_installer);
        String app = getIntent().getStringExtra("app");
        if (app == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.installerText)).setText(TorteTor.getLocalizedString(this, "InstallAppDescription") + "\n" + app);
        Button install = findViewById(R.id.installButton);
        install.setText(TorteTor.getLocalizedString(this, "Install"));
        install.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app)));
            }
            finish();
        });
        Button cancel = findViewById(R.id.cancelInstallButton);
        cancel.setText(TorteTor.getLocalizedString(this, "Cancel"));
        cancel.setOnClickListener(v -> finish());
    }
}
