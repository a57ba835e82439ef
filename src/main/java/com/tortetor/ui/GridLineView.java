/*
 * Draws a faint grid of square 20 dp cells across the whole view each time the view is drawn.
 */
package com.tortetor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public final class GridLineView extends View {
    private final float cellSizeDp = 20;
    private float cellSizePx;
    private float canvasWidth;
    private float canvasHeight;
    private int columns;
    private int rows;
    private Paint gridPaint;

    public GridLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gridPaint = new Paint();

        gridPaint.setColor(Color.RED);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(2.0F);
        gridPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gridPaint == null) {
            return;
        }

        // The cell size is converted from dp to pixels with the display density on every draw.
        cellSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.cellSizeDp, getResources().getDisplayMetrics());
        // The red set in the constructor is replaced here, on every draw, by black at 5% alpha.
        this.gridPaint.setColor(Color.argb(0.05f, 0.0f, 0.0f, 0.0f));

        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();

        // Example: a 1080 px wide canvas at density 3 has 60 px cells and 18 columns. Lines then
        // fall at -30, 30, up to 1050, so the first one sits off the left edge and 19 are drawn.
        columns = (int) Math.floor(canvasWidth / cellSizePx);
        rows = (int) Math.floor(canvasHeight / cellSizePx);

        // Lines are offset by half a cell
        if (0 <= columns) {
            int i = 0;

            // Runs for i from 0 through columns inclusive, one line more than the number of whole
            // cells.
            do {
                canvas.drawLine(i * cellSizePx - cellSizePx / 2, 0.0f, i * cellSizePx - cellSizePx / 2, canvasHeight, gridPaint);
                if (i == columns) {
                    break;
                }

                ++i;
            } while (true);
        }

        if (0 <= rows) {
            int i = 0;

            do {
                // Horizontal lines follow the same rule, using rows and the canvas height.
                canvas.drawLine(0.0f, i * cellSizePx - cellSizePx / 2, canvasWidth, i * cellSizePx - cellSizePx / 2, gridPaint);
                if (i == rows) {
                    break;
                }

                ++i;
            } while (true);
        }

    }
}
