/*
 * Measures the frame so the area inside its padding keeps the ratio given to setAspectRatio; until
 * a ratio is set it measures like a plain FrameLayout. setAspectRatio requests a new layout only
 * when the value changes, and onMeasure then replaces the parent's specs with exact ones.
 */
package com.tortetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps a width/height ratio (e.g. 0.5625 for a portrait 16:9 preview) by
 * shrinking the side that is too long for it.
 */
public class AspectFrameLayout extends FrameLayout {
    /**
     * Negative means no ratio yet, so onMeasure passes the specs through unchanged.
     */
    private double aspectRatio = -1.0;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio) {
        if (aspectRatio <= 0) {
            throw new IllegalArgumentException("aspect ratio must be positive: " + aspectRatio);
        }
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
            int height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
            // When the padding leaves no room, nothing is resized.
            if (width > 0 && height > 0) {
                double viewRatio = (double) width / height;
                // Within 1 % the view is left as it is.
                if (Math.abs(aspectRatio / viewRatio - 1) >= 0.01) {
                    // A wider target keeps the width and cuts the height; for ratio 0.5625 in
                    // 1080x1080, viewRatio 1 is larger, so width becomes (int) (1080 * 0.5625) =
                    // 607.
                    if (aspectRatio > viewRatio) {
                        height = (int) (width / aspectRatio);
                    } else {
                        width = (int) (height * aspectRatio);
                    }
                    // Padding is added back so the frame, not only its content, gets the corrected
                    // size.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
