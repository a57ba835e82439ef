/*
 * Builds its only view in code, a VideoView filling the screen with a MediaController for pausing
 * and seeking, and starts playback at once.
 */
package com.tortetor.videolibrary;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/** Plays the recording at the extra "path". */
public class PlaybackActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        setContentView(video);
        video.setMediaController(new MediaController(this));
        video.setVideoPath(getIntent().getStringExtra("path"));
        // VideoView holds the start request until the video is prepared, so calling it right after
        // setting the path is enough.
        video.start();
    }
}
