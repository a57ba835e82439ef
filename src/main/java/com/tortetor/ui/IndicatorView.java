/*
 * Draws a centered row of page dots: one faint filled circle per page, with the current page
 * painted solid black on top. Setting the page count or the current page redraws the view, and a
 * current page outside 0 to numPages - 1 is reset to 0 while drawing.
 */
package com.tortetor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public final class IndicatorView extends View {
    /**
     * Defaults of 5 pages with page 1 selected hold until callers set them.
     */
    private int numPages = 5;
    private int currentPage = 1;
    private float dotSizeDp = 8f;
    private float dotSizePx = 8;
    private Paint dotPaint = new Paint();
    private float viewWidth;
    private float viewHeight;
    private float centerY;
    private float startX;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.dotPaint.setAntiAlias(true);
    }

    public final int getCurrentPage() {
        return this.currentPage;
    }

    public final int getNumPages() {
        return this.numPages;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // setCurrentPage invalidates, so another draw follows; this pass already continues with
        // page 0.
        if (this.currentPage < 0 || this.currentPage >= this.numPages) {
            this.setCurrentPage(0);
        }

        if (this.dotPaint == null) {
            return;
        }

        // The dot diameter is recomputed from dp on every draw, which overwrites the initial 8.
        this.dotSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.dotSizeDp, this.getResources().getDisplayMetrics());
        this.dotPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, this.getResources().getDisplayMetrics()));
        this.viewWidth = canvas.getWidth();
        this.viewHeight = canvas.getHeight();
        this.centerY = this.viewHeight / 2.0f;
        // Dots are centered horizontally, spaced two dot sizes apart
        this.startX = this.viewWidth / 2.0f - (this.numPages - 1) * this.dotSizePx * 2.0f / 2.0f;
        this.dotPaint.setStyle(Paint.Style.STROKE);
        int lastPage = this.numPages - 1;
        int i = 0;
        if (lastPage >= 0) {
            // Every page first gets a 20% black dot; the current page is then drawn over it.
            do {
                this.dotPaint.setStyle(Paint.Style.FILL);
                this.dotPaint.setColor(Color.argb(0.2f, 0.0f, 0.0f, 0.0f));
                canvas.drawCircle(this.startX + i * this.dotSizePx * 2.0f, this.centerY, this.dotSizePx / 2.0f, this.dotPaint);
                if (i == lastPage) {
                    break;
                }

                ++i;
            } while (true);
        }

        this.dotPaint.setColor(Color.argb(1.0f, 0.0f, 0.0f, 0.0f));
        this.dotPaint.setStyle(Paint.Style.FILL);
        // Uses the same x formula as the loop, so the solid dot lands exactly on its faint one.
        canvas.drawCircle(this.startX + this.currentPage * this.dotSizePx * 2.0f, this.centerY, this.dotSizePx / 2.0f, this.dotPaint);
    }

    /**
     * Neither setter checks the range; onDraw handles an out-of-range page.
     */
    public final void setCurrentPage(int value) {
        this.currentPage = value;
        this.invalidate();
    }

    public final void setNumPages(int value) {
        this.numPages = value;
        this.invalidate();
    }
}
