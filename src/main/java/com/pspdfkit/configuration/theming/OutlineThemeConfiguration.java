/*
 * Carries the background color, list selector resource ID and default text color for an outline
 * view, readable through abstract getters and passable through a Parcel. Its Builder seeds all
 * three from the theme style referenced by pspdf__outlineViewStyle and lets callers replace them
 * with chained setters. build() then passes them to AutoParcel_OutlineThemeConfiguration.
 */
package com.pspdfkit.configuration.theming;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;

import com.pspdfkit.R;

public abstract class OutlineThemeConfiguration implements Parcelable {

    public abstract int getBackgroundColor();

    public abstract int getListSelector();

    public abstract int getDefaultTextColor();

    public static class Builder {

        private static final int[] outlineViewAttrs = R.styleable.pspdf__OutlineView;
        private static final int defStyleAttr = R.attr.pspdf__outlineViewStyle;

        private int backgroundColor;
        private int listSelector;
        private int defaultTextColor;

        public Builder(Context context) {
            // With a null AttributeSet and defStyleRes 0, values come from that style or the
            // theme; undefined ones become a white background, selector 0 and black text.
            final TypedArray attributes = context.getTheme().obtainStyledAttributes(null, outlineViewAttrs, defStyleAttr, 0);
            Resources res = context.getResources();

            backgroundColor = attributes.getColor(R.styleable.pspdf__OutlineView_pspdf__backgroundColor, res.getColor(R.color.pspdf__color_white));
            listSelector = attributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__listItemSelector, 0);
            defaultTextColor = attributes.getColor(R.styleable.pspdf__OutlineView_pspdf__defaultTextColor, res.getColor(R.color.pspdf__color_black));

            // Must follow the last read, since a recycled TypedArray may not be used again.
            attributes.recycle();
        }

        public Builder setBackgroundColor(final int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setListSelector(final int listSelector) {
            this.listSelector = listSelector;
            return this;
        }

        public Builder setDefaultTextColor(final int defaultTextColor) {
            this.defaultTextColor = defaultTextColor;
            return this;
        }

        public OutlineThemeConfiguration build() {
            return new AutoParcel_OutlineThemeConfiguration(backgroundColor, listSelector, defaultTextColor);
        }
    }

}
