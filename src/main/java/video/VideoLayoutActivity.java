/*
 * Reads the stored layout name into the enum when the screen is created. On each selection it maps
 * the clicked view's id to a layout, stores the layout's name at once, and refreshes the preview.
 * No save step is needed before closing.
 */
package video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.tortetor.seer.R;
import com.tortetor.utils.TorteTor;

import settings.LayoutSettings;

/**
 * Video layout picker: DEFAULT, TIKTOK or INSTA_REELS, stored by name in the pref "videoLayout"
 * (read by MainActivity and TextureMovieEncoder). Each app variant draws its own preview.
 */
public class VideoLayoutActivity extends Activity {
    protected LayoutSettings.VideoLayout selectedLayout;
    protected ImageView layoutPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_layout);
        layoutPreview = findViewById(R.id.layoutPreview);
        // valueOf throws IllegalArgumentException if the stored string is not exactly one of the
        // three enum names. The fallback "DEFAULT" is used only when no value has been stored.
        selectedLayout = LayoutSettings.VideoLayout.valueOf(TorteTor.getStringPref("videoLayout", "DEFAULT"));
        updateLayoutPreview();
    }

    public void selectLayout(View view) {
        if (view.getId() == R.id.layoutTiktokButton) {
            selectedLayout = LayoutSettings.VideoLayout.TIKTOK;
        } else if (view.getId() == R.id.layoutInstaReelsButton) {
            selectedLayout = LayoutSettings.VideoLayout.INSTA_REELS;
        } else {
            selectedLayout = LayoutSettings.VideoLayout.DEFAULT;
        }
        // Stores the enum name, for example "TIKTOK", which is the form that valueOf reads back in
        // onCreate.
        TorteTor.setStringPref("videoLayout", selectedLayout.name());
        updateLayoutPreview();
    }

    /**
     * Empty here. It runs after the initial load and after every selection, and the protected
     * fields give it the current layout and the preview view.
     */
    public void updateLayoutPreview() {
    }

    public void closeButton(View view) {
        finish();
    }
}
