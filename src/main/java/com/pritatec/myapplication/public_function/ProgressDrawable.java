/*
 * Draws the whole bounds as a rounded rectangle in the light colour, then redraws the same shape
 * in the dark colour clipped to the progress share of the width. setProgress clamps the value and
 * invalidates, and alpha and colour filter go to both paints alike.
 */
package com.pritatec.myapplication.public_function;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Background of the download button: a rounded bar whose left part fills in proportion to the
 * progress (0..100). 0 shows the plain button colour.
 */
public class ProgressDrawable extends Drawable {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 8dp in pixels from the system density, for example 8 × 2.0 = 16px on a density-2 screen.
     */
    private final float radius = 8 * Resources.getSystem().getDisplayMetrics().density;
    private final RectF rect = new RectF();
    private int progress = 0;

    public ProgressDrawable() {
        backgroundPaint.setColor(0xFF2196F3);
        progressPaint.setColor(0xFF0D47A1);
    }

    // 设置进度(0-100)并重绘
    public void setProgress(int progress) {
        // Out-of-range input is clamped, so 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        // The full bar is drawn in the background colour first, so any unfilled part keeps the
        // button colour.
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
        if (progress > 0) {
            // Saving and restoring the canvas keeps the clip limited to the progress layer.
            canvas.save();
            // The clip covers the left share of the width: a 300px bar at 40 ends the clip at left
            // + 120. Drawing the full rounded rectangle inside it keeps the left corners round and
            // cuts the right edge straight.
            canvas.clipRect(rect.left, rect.top, rect.left + rect.width() * progress / 100f, rect.bottom);
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        progressPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the rounded corners leave pixels uncovered and setAlpha can lower
        // the alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
