/*
 * Maps the inherited selectedLayout to one of three preview drawables and shows it in the
 * inherited layoutPreview image view.
 */
package com.tortetor.seer;

import video.VideoLayoutActivity;

import androidx.appcompat.content.res.AppCompatResources;

public class VideoLayoutActivityOriginal extends VideoLayoutActivity {

    @Override
    public void updateLayoutPreview() {
        // Any layout outside these three cases leaves the current preview image unchanged.
        switch (selectedLayout) {
            case DEFAULT:
                layoutPreview.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.layoutDefault));
                break;
            case TIKTOK:
                layoutPreview.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.layoutTiktok));
                break;
            case INSTA_REELS:
                layoutPreview.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.layoutInstaReels));
                break;
        }
    }

}
