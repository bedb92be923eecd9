/*
 * Holds only the background color for a thumbnail grid, as a Parcelable with one abstract getter.
 * The Builder reads the color from the style that pspdf__thumbnailGridStyle names in the current
 * theme, using the library black when it is absent. It allows a chained override, and build()
 * wraps the value in AutoParcel_ThumbnailGridThemeConfiguration.
 */
package com.pspdfkit.configuration.theming;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;

import com.pspdfkit.R;

public abstract class ThumbnailGridThemeConfiguration implements Parcelable {

    public abstract int getBackgroundColor();

    public static class Builder {

        private static final int[] thumbnailGridAttrs = R.styleable.pspdf__ThumbnailGrid;
        private static final int defStyleAttr = R.attr.pspdf__thumbnailGridStyle;

        private int backgroundColor;

        public Builder(final Context context) {
            final TypedArray attributes = context.getTheme().obtainStyledAttributes(null, thumbnailGridAttrs, defStyleAttr, 0);
            Resources res = context.getResources();

            backgroundColor = attributes.getColor(R.styleable.pspdf__ThumbnailGrid_pspdf__backgroundColor, res.getColor(R.color.pspdf__color_black));

            // Recycled right after the single read, since the TypedArray cannot be used
            // afterwards.
            attributes.recycle();
        }

        public Builder setBackgroundColor(final int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public ThumbnailGridThemeConfiguration build() {
            return new AutoParcel_ThumbnailGridThemeConfiguration(backgroundColor);
        }
    }

}
