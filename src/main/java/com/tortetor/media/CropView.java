package com.tortetor.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the photo fitted to the view and, in crop mode, a selection the user drags inside it. The
 * selection is kept inside the image and, with a fixed resolution, at that width/height ratio. Its
 * coordinates are view pixels relative to the image's top-left corner (imageRect gives the image's
 * displayed size).
 */
public class CropView extends ImageView {
    private static final int CORNER_TOUCH = 60;
    private static final int MIN_SIZE = 40;

    /** Where the image is drawn, in view pixels. */
    public Rect imageRect = new Rect();
    /** The selection, relative to the image's top-left corner. */
    public Rect selectionRect = new Rect();
    public boolean cropping = false;
    /** When false the selection keeps its size and is only moved over the image. */
    public boolean cropEnabled = true;
    /** Width/height of the selection; 0 leaves it free. */
    public float fixedResolution = 0;
    /** Share of the selection's width that is unsafe at each edge (a print frame); drawn as a guide. */
    public double unsafeFrameAreaRate = 0;

    private final Paint shadePaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Paint guidePaint = new Paint();
    private Bitmap bitmap;
    private boolean resizing;
    private float lastX;
    private float lastY;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        shadePaint.setColor(Color.argb(150, 0, 0, 0));
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
        guidePaint.setColor(Color.RED);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(2);
    }

    /** A new image (cropped, rotated, reset) ends crop mode. */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        cropping = false;
        updateImageRect();
    }

    public void toggleCropping() {
        cropping = !cropping;
        resetSelection();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageRect();
    }

    /** The image fitted and centred in the view, as FIT_CENTER draws it. */
    private void updateImageRect() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            imageRect.setEmpty();
        } else {
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            int w = Math.round(bitmap.getWidth() * scale);
            int h = Math.round(bitmap.getHeight() * scale);
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            imageRect.set(left, top, left + w, top + h);
        }
        resetSelection();
    }

    /** The largest selection of the fixed ratio (or the whole image), centred. */
    private void resetSelection() {
        int w = imageRect.width();
        int h = imageRect.height();
        if (fixedResolution > 0 && w > 0 && h > 0) {
            if (w / fixedResolution > h) {
                w = Math.round(h * fixedResolution);
            } else {
                h = Math.round(w / fixedResolution);
            }
        }
        int left = (imageRect.width() - w) / 2;
        int top = (imageRect.height() - h) / 2;
        selectionRect.set(left, top, left + w, top + h);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropping) {
            return super.onTouchEvent(event);
        }
        float x = event.getX() - imageRect.left;
        float y = event.getY() - imageRect.top;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // the bottom-right corner resizes, anywhere else moves
                resizing = cropEnabled && Math.abs(x - selectionRect.right) < CORNER_TOUCH
                        && Math.abs(y - selectionRect.bottom) < CORNER_TOUCH;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = Math.round(x - lastX);
                int dy = Math.round(y - lastY);
                if (resizing) {
                    resizeBy(dx, dy);
                } else {
                    moveBy(dx, dy);
                }
                invalidate();
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private void moveBy(int dx, int dy) {
        dx = Math.max(-selectionRect.left, Math.min(dx, imageRect.width() - selectionRect.right));
        dy = Math.max(-selectionRect.top, Math.min(dy, imageRect.height() - selectionRect.bottom));
        selectionRect.offset(dx, dy);
    }

    private void resizeBy(int dx, int dy) {
        int w = Math.max(MIN_SIZE, Math.min(selectionRect.width() + dx, imageRect.width() - selectionRect.left));
        int h = Math.max(MIN_SIZE, Math.min(selectionRect.height() + dy, imageRect.height() - selectionRect.top));
        if (fixedResolution > 0) {
            // follow the width, unless the height at that ratio leaves the image
            h = Math.round(w / fixedResolution);
            if (selectionRect.top + h > imageRect.height()) {
                h = imageRect.height() - selectionRect.top;
                w = Math.round(h * fixedResolution);
            }
        }
        selectionRect.right = selectionRect.left + w;
        selectionRect.bottom = selectionRect.top + h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!cropping || imageRect.isEmpty()) {
            return;
        }
        Rect s = new Rect(selectionRect);
        s.offset(imageRect.left, imageRect.top);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, s.top, shadePaint);
        canvas.drawRect(imageRect.left, s.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, s.top, s.left, s.bottom, shadePaint);
        canvas.drawRect(s.right, s.top, imageRect.right, s.bottom, shadePaint);
        canvas.drawRect(s, linePaint);
        if (unsafeFrameAreaRate > 0) {
            int margin = (int) (unsafeFrameAreaRate * s.width());
            canvas.drawRect(s.left + margin, s.top + margin, s.right - margin, s.bottom - margin, guidePaint);
        }
    }
}
