package com.tortetor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of the photo viewer: pinch to zoom (1x to 5x), drag to pan while zoomed, and a
 * horizontal swipe at 1x to move to the neighbouring image. The owner sets listSize and
 * currentIndex; a swipe past either end of the list is refused, otherwise currentIndex moves and
 * the swipe handler gets the direction (+1 next, -1 previous).
 */
public class ZoomableImageView extends AppCompatImageView {
    public int currentIndex;
    public int listSize;
    private SwipeHandler swipeHandler;
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float downX;
    private float lastX;
    private float lastY;
    private boolean scaling;

    public interface SwipeHandler {
        void onSwipe(int direction);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaling = true;
                setZoom(scale * detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setSwipeHandler(SwipeHandler handler) {
        swipeHandler = handler;
    }

    /** Shows a new image at 1x, fading it in. */
    public void setImageBitmapAndPresent(Bitmap bitmap) {
        setImageBitmap(bitmap);
        setZoom(1f);
        setAlpha(0f);
        animate().alpha(1f).setDuration(150).start();
    }

    private void setZoom(float zoom) {
        scale = Math.max(1f, Math.min(zoom, 5f));
        setScaleX(scale);
        setScaleY(scale);
        if (scale == 1f) {
            setTranslationX(0f);
            setTranslationY(0f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scaling = false;
                downX = lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (scale > 1f && !scaling) {
                    setTranslationX(getTranslationX() + event.getRawX() - lastX);
                    setTranslationY(getTranslationY() + event.getRawY() - lastY);
                }
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getRawX() - downX;
                if (!scaling && scale == 1f && Math.abs(dx) > 100 * getResources().getDisplayMetrics().density) {
                    swipe(dx < 0 ? 1 : -1);
                }
                break;
        }
        return true;
    }

    private void swipe(int direction) {
        int index = currentIndex + direction;
        if (index < 0 || index >= listSize) return;
        currentIndex = index;
        if (swipeHandler != null) swipeHandler.onSwipe(direction);
    }
}
