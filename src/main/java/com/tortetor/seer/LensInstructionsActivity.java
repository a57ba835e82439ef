/*
 * Plays a looping instruction video in two video views with the system bars hidden, then hands
 * over to StereoscopicViewerActivity and closes itself. The mode arrives as the "beginningMode"
 * extra and is passed on unchanged. The hand-over waits 20 seconds when TorteTor.hasGyroscope is
 * set and 5 seconds otherwise. The Timer fires on its own thread, so the launch is posted to the
 * UI thread. onDestroy cancels the timer, so a screen closed before the delay ends never starts
 * the viewer.
 */
package com.tortetor.seer;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.tortetor.utils.TorteTor;

import java.util.Timer;
import java.util.TimerTask;

public class LensInstructionsActivity extends Activity {

    /**
     * Kept only when the intent carries no extras at all; see the read in onCreate.
     */
    String mode = "calibrate";
    /** Hands over to the viewer; cancelled when this screen is destroyed. */
    private final Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // With no extras, getExtras() returns null and the call throws, so the catch keeps
            // "calibrate". With extras that lack the key, getString returns null and mode becomes
            // null.
            mode = this.getIntent().getExtras().getString("beginningMode");
        } catch (Exception ignored) {
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
  		// Bars stay hidden but can be swiped in for a moment; the listener below hides them again
  		// on every insets pass, so a swipe does not leave them showing.
  		final WindowInsetsControllerCompat controller =
      WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		getWindow().getDecorView().setOnApplyWindowInsetsListener(
        (v, insets) -> {
          controller.hide(WindowInsetsCompat.Type.systemBars());
          return v.onApplyWindowInsets(insets);
        });
        setContentView(R.layout.activity_lens_instructions);
        VideoView videoPlayer = findViewById(R.id.lensVideoView);
        VideoView videoPlayer2 = findViewById(R.id.lensVideoView2);
        MediaController mc = new MediaController(LensInstructionsActivity.this);
        // Both players share this one controller, which stays invisible, so no playback controls
        // ever appear over the video.
        mc.setVisibility(View.GONE);
        // Looping can only be set on the MediaPlayer handed over once preparation finishes, so it
        // is done in the prepared callback.
        videoPlayer.setOnPreparedListener(player -> player.setLooping(true));
        videoPlayer.setMediaController(mc);
        videoPlayer.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.lens_instructions_video));
        videoPlayer.start();
        videoPlayer2.setOnPreparedListener(player -> player.setLooping(true));
        videoPlayer2.setMediaController(mc);
        videoPlayer2.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.lens_instructions_video));
        videoPlayer2.start();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LensInstructionsActivity.this.runOnUiThread(() -> {
                    Intent intent = new Intent(LensInstructionsActivity.this, StereoscopicViewerActivity.class);
                    // Starting the next screen and finishing this one means Back does not return
                    // to the instructions.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    intent.putExtra("beginningMode", mode);
                    LensInstructionsActivity.this.startActivity(intent);
                    finish();
                });
            }
        }, (TorteTor.hasGyroscope)?20000:5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}
