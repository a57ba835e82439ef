package com.tortetor.seer;

import video.VideoLayoutActivity;

import h.a_2;

import ui.DrawableRes;

public class VideoLayoutActivityOriginal extends VideoLayoutActivity {

    @Override
    public void updateLayoutPreview() {
        // Shows the preview image for the chosen layout. Any other value leaves the current image
        // unchanged.
        switch (selectedLayout) {
            case DEFAULT:
                layoutPreview.setImageDrawable(a_2.b(this, DrawableRes.layoutDefault));
                break;
            case TIKTOK:
                layoutPreview.setImageDrawable(a_2.b(this, DrawableRes.layoutTiktok));
                break;
            case INSTA_REELS:
                layoutPreview.setImageDrawable(a_2.b(this, DrawableRes.layoutInstaReels));
                break;
        }
    }

}
