/*
 * Shows a horizontal row of colour swatches, one 40 dp square view per entry of COLORS, in that
 * order. A click on a swatch passes that swatch's colour to onSwatchClicked, which forwards it to
 * the listener if one is set.
 */
package com.pspdfkit.framework.views.picker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.drawables.ColorIndicatorDrawable;

/**
 * A row of colour swatches; tapping one reports its colour.
 */
public class ColorPickerView extends LinearLayout {

    public interface OnColorPickedListener {
        void onColorPicked(int color);
    }

    /**
     * Eight colours, shown left to right in this order; the two hex values are opaque ARGB colours
     * with no Color constant.
     */
    static final int[] COLORS = { Color.BLACK, Color.WHITE, Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN, Color.BLUE, 0xFF9C27B0 };

    private OnColorPickedListener onColorPickedListener;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Every swatch is a square of 40 dp converted to pixels for this screen's density.
        final int size = ViewUtils.dpToPx(context, 40);
        for (final int color : COLORS) {
            final View swatch = new View(context);
            // Each swatch draws its own colour through ColorIndicatorDrawable, with gray as the
            // second colour.
            swatch.setBackground(new ColorIndicatorDrawable(context, Color.GRAY, color));
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click listener captures the loop's colour, so every swatch reports its
                    // own colour and never the last one.
                    onSwatchClicked(color);
                }
            });
            addView(swatch, new LayoutParams(size, size));
        }
    }

    public void setOnColorPickedListener(OnColorPickedListener listener) {
        this.onColorPickedListener = listener;
    }

    void onSwatchClicked(int color) {
        // With no listener set, clicks are ignored.
        if (onColorPickedListener != null) {
            onColorPickedListener.onColorPicked(color);
        }
    }
}
