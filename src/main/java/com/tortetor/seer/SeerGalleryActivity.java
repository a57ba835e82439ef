package com.tortetor.seer;

import appres.ActivityLayoutRes;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Only sets the gallery layout and has no logic of its own.
 */
public class SeerGalleryActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ActivityLayoutRes.activity_seer_gallery);

    }
}
