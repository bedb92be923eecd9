/*
 * Draws a colour swatch for menu items: a circle filled with the picked colour, then the same
 * circle stroked in the border colour. It reports a fixed 24dp intrinsic size but draws relative
 * to whatever bounds it gets.
 */
package com.pspdfkit.framework.views.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.pspdfkit.framework.utilities.ViewUtils;

/**
 * A filled circle in the picked colour, ringed in the icon colour; used as a menu icon.
 */
public final class ColorIndicatorDrawable extends Drawable {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;

    public ColorIndicatorDrawable(Context context, int borderColor, int color) {
        size = ViewUtils.dpToPx(context, 24);
        fillPaint.setColor(color);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(ViewUtils.dpToPx(context, 2));
    }

    @Override
    public void draw(Canvas canvas) {
        // Pulls the radius in by the full stroke width so the stroke, which straddles the path,
        // stays inside the bounds; for 24dp bounds and a 2dp stroke the radius is 12 - 2 = 10dp.
        final float radius = Math.min(getBounds().width(), getBounds().height()) / 2f - borderPaint.getStrokeWidth();
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), radius, fillPaint);
        // Drawn after the fill so the ring sits on top of the fill's edge.
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), radius, borderPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the fill paint receives the filter; the border keeps its own colour.
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
