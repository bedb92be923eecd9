/*
 * Fills its bounds with a single colour and reports the given width and height as its intrinsic
 * size, so it can be sized like a page while drawing whatever bounds it is given.
 */
package com.pspdfkit.framework.views.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A blank sheet in the paper colour, shown in place of a page until the page is rendered.
 */
public class PaperDrawable extends Drawable {
    /**
     * Protected so subclasses draw with the same colour, alpha and filter.
     */
    protected final Paint paint = new Paint();
    private final int width;
    private final int height;

    public PaperDrawable(int color, int width, int height) {
        this.paint.setColor(color);
        this.width = width;
        this.height = height;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the alpha of the colour.
        return PixelFormat.TRANSLUCENT;
    }
}
