/*
 * Paints a tinted copy of an icon resource over a translucent circle of the same colour. The
 * circle is centred in the bounds, with a radius of half the shorter side. Bounds changes are
 * forwarded to the icon so both stay aligned, and the intrinsic size comes from the icon.
 */
package com.pspdfkit.framework.views.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.pspdfkit.framework.utilities.ViewUtils;

/**
 * A toolbar icon in its activated state: tinted in the activated colour over a faint disc of
 * the same colour.
 */
public final class ActivatedIconDrawable extends Drawable {
    private final Drawable icon;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ActivatedIconDrawable(Context context, int iconRes, int color) {
        icon = ViewUtils.getTintedDrawable(context, iconRes, color);
        // Keeps the colour's RGB but sets the alpha to 0x40, so the disc is a faint wash behind
        // the fully tinted icon.
        backgroundPaint.setColor(Color.argb(0x40, Color.red(color), Color.green(color), Color.blue(color)));
    }

    @Override
    protected void onBoundsChange(android.graphics.Rect bounds) {
        icon.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), Math.min(getBounds().width(), getBounds().height()) / 2f,
                backgroundPaint);
        icon.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        icon.setAlpha(alpha);
        // Keeps the disc at a quarter of the icon's opacity: alpha 255 gives 63, close to the 0x40
        // that the constructor sets.
        backgroundPaint.setAlpha(alpha / 4);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        icon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
