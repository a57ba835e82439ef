/*
 * FragmentActivity whose only work is to set the gallery layout as its content; it keeps no state
 * of its own.
 */
package com.tortetor.seer;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class SeerGalleryActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_seer_gallery);

    }
}
