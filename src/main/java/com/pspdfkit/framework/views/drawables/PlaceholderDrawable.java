package com.pspdfkit.framework.views.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A blank page with a border drawn by the given stroke paint.
 */
public final class PlaceholderDrawable extends PaperDrawable {
    private final Paint strokePaint;

    public PlaceholderDrawable(int color, int width, int height, Paint strokePaint) {
        super(color, width, height);
        this.strokePaint = strokePaint;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (strokePaint != null) {
            canvas.drawRect(getBounds(), strokePaint);
        }
    }
}
