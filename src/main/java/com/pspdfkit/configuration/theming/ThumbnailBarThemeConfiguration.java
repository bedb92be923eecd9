/*
 * Describes a thumbnail bar's background color, thumbnail width and height in pixels, and
 * thumbnail border color, exposed via abstract getters and Parcelable. The Builder reads these
 * from the style set by pspdf__thumbnailBarStyle. It routes both sizes through the same validating
 * setters that callers use, then build() passes the four values to
 * AutoParcel_ThumbnailBarThemeConfiguration. Width and height are therefore always above 0 in any
 * built object.
 */
package com.pspdfkit.configuration.theming;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;

import com.pspdfkit.R;

public abstract class ThumbnailBarThemeConfiguration implements Parcelable {

    public abstract int getBackgroundColor();

    public abstract int getThumbnailWidth();

    public abstract int getThumbnailHeight();

    public abstract int getThumbnailBorderColor();

    public static class Builder {

        private static final int[] thumbnailBarAttrs = R.styleable.pspdf__ThumbnailBar;
        private static final int defStyleAttr = R.attr.pspdf__thumbnailBarStyle;

        private int backgroundColor;
        /**
         * Pixel sizes whose initial 0 never survives a constructor that returns normally.
         */
        private int thumbnailWidth;
        private int thumbnailHeight;
        private int thumbnailBorderColor;

        public Builder(final Context context) {
            final TypedArray attributes = context.getTheme().obtainStyledAttributes(null, thumbnailBarAttrs, defStyleAttr, 0);
            Resources res = context.getResources();

            backgroundColor = attributes.getColor(R.styleable.pspdf__ThumbnailBar_pspdf__backgroundColor, res.getColor(R.color.pspdf__color));
            // Going through the setter means a theme value of 0 or less makes the constructor
            // throw IllegalArgumentException; getDimensionPixelSize converts the dimension to
            // whole pixels.
            setThumbnailWidth(attributes.getDimensionPixelSize(R.styleable.pspdf__ThumbnailBar_pspdf__thumbnailWidth, res.getDimensionPixelSize(R.dimen.pspdf__thumbnail_width)));
            setThumbnailHeight(attributes.getDimensionPixelSize(R.styleable.pspdf__ThumbnailBar_pspdf__thumbnailHeight, res.getDimensionPixelSize(R.dimen.pspdf__thumbnail_height)));
            thumbnailBorderColor = attributes.getColor(R.styleable.pspdf__ThumbnailBar_pspdf__thumbnailBorderColor, res.getColor(android.R.color.black));

            attributes.recycle();
        }

        public Builder setBackgroundColor(final int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setThumbnailWidth(final int thumbnailWidth) {
            // Rejects 0 and negatives: setThumbnailWidth(0) throws while setThumbnailWidth(1) is
            // accepted, and on failure the previous width stays in place.
            if (thumbnailWidth <= 0) {
                throw new IllegalArgumentException("Thumbnail width has to be larger than 0.");
            }
            this.thumbnailWidth = thumbnailWidth;
            return this;
        }

        public Builder setThumbnailHeight(final int thumbnailHeight) {
            if (thumbnailHeight <= 0) {
                throw new IllegalArgumentException("Thumbnail height has to be larger than 0.");
            }
            this.thumbnailHeight = thumbnailHeight;
            return this;
        }

        public Builder setThumbnailBorderColor(final int thumbnailBorderColor) {
            this.thumbnailBorderColor = thumbnailBorderColor;
            return this;
        }

        public ThumbnailBarThemeConfiguration build() {
            return new AutoParcel_ThumbnailBarThemeConfiguration(backgroundColor, thumbnailWidth, thumbnailHeight, thumbnailBorderColor);
        }
    }

}
