package com.pspdfkit.framework.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

/**
 * An utility class for dealing with contrasting colors for a given color.
 * This is used as a helper class for the UI.
 */
public final class ContrastColors {

    /**
     * Gets a color that contrasts with the one provided.
     * The returned color is either the foreground or the inverse foreground color from the theme
     * depending on which contrast is bigger.
     * The color will also have the minimum alpha to achieve appropriate contrast.
     *
     * @param context The context from which the color resources will be obtained.
     * @param color   The color for which we want to get a contrast color.
     * @return A contrast color matching the receiver.
     */
    public static int getContrastColor(Context context, int color) {
        // Index 0 of the returned array is the theme foreground and index 1 the inverse
        // foreground, so the order of this attribute array must match the getColor indices below.
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(
                new int[]{
                        android.R.attr.colorForeground,
                        android.R.attr.colorForegroundInverse
                });

        // Black and white are the fallbacks when the theme does not define the attribute.
        int foreground = attributes.getColor(0, Color.BLACK);
        int background = attributes.getColor(1, Color.WHITE);

        final double fgContrast = ColorUtils.calculateContrast(foreground, color);
        final double bgContrast = ColorUtils.calculateContrast(background, color);

        // On a tie the inverse foreground wins, because only a strictly greater contrast selects
        // the foreground.
        int contrastForeground = fgContrast > bgContrast ? foreground : background;

        // Lowers the alpha to the smallest value that still reaches a contrast ratio of 4 against
        // the color, so the result is as translucent as allowed.
        contrastForeground = ColorUtils.setAlphaComponent(
                contrastForeground,
                ColorUtils.calculateMinimumAlpha(contrastForeground, color, 4)
        );

        // Recycled only after both colors are read; the TypedArray must not be used after this.
        attributes.recycle();

        return contrastForeground;
    }

    /**
     * Obtain a light overlay from the given color.
     *
     * @param color The color to get the overlay for.
     * @return The overlay color.
     */
    @ColorInt
    public static int getLightOverlayColor(@ColorInt int color) {
        // Alpha 100 of 255 (about 39%) over white gives a pale tint; the result is fully opaque.
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(color, 100), Color.WHITE);
    }

    /**
     * Obtain a dark overlay from the given color.
     *
     * @param color The color to get the overlay for.
     * @return The overlay color.
     */
    @ColorInt
    public static int getDarkOverlayColor(@ColorInt int color) {
        // Alpha 128 (about 50%) over black darkens the color by roughly half; the result is fully
        // opaque.
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(color, 128), Color.BLACK);
    }

}
