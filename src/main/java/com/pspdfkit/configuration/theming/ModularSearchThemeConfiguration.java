/*
 * Holds the colors, the list selector and two search-behaviour integers for a modular search view,
 * exposed through abstract getters and Parcelable so the values can travel in a Parcel. The nested
 * Builder first loads every value from the current theme, falling back to library colors and fixed
 * numbers. Callers can then override single values through chained setters. build() hands the
 * fourteen values, in field declaration order, to the AutoParcel_ModularSearchThemeConfiguration
 * constructor, so the object reflects whatever the builder held at that moment.
 */
package com.pspdfkit.configuration.theming;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;

import com.pspdfkit.R;

/**
 * Color getters return packed ARGB ints, as produced by TypedArray.getColor or passed to the
 * setters, while getListSelector returns a resource ID.
 */
public abstract class ModularSearchThemeConfiguration implements Parcelable {

    public abstract int getBackgroundColor();

    public abstract int getInputFieldTextColor();

    public abstract int getInputFieldHintColor();

    public abstract int getInputFieldBackgroundColor();

    public abstract int getSeparatorColor();

    public abstract int getListItemBackgroundColor();

    public abstract int getListItemTitleColor();

    public abstract int getListItemSubtitleColor();

    public abstract int getListSelector();

    public abstract int getHighlightBackgroundColor();

    public abstract int getHighlightTextColor();

    public abstract int getHighlightBorderColor();

    /**
     * Both integers come from integer theme attributes and are taken as is, with no range check
     * here or in the setters.
     */
    public abstract int getStartSearchChars();

    public abstract int getSnippetLength();

    public static class Builder {

        /**
         * The index constants used in the constructor are positions within this attribute array,
         * shared by every builder.
         */
        private static final int[] searchViewAttrs = R.styleable.pspdf__SearchViewModular;
        private static final int defStyleAttr = R.attr.pspdf__modularSearchStyle;

        /**
         * build() copies these primitives out, so setter calls made after build() never change an
         * object already built.
         */
        private int backgroundColor;
        private int inputFieldTextColor;
        private int inputFieldHintColor;
        private int inputFieldBackgroundColor;
        private int separatorColor;
        private int listItemBackgroundColor;
        private int listItemTitleColor;
        private int listItemSubtitleColor;
        private int listSelector;
        private int highlightBackgroundColor;
        private int highlightTextColor;
        private int highlightBorderColor;
        private int startSearchChars;
        private int snippetLength;

        /**
         * With a null AttributeSet and defStyleRes 0, values resolve from the style that the
         * theme's pspdf__modularSearchStyle points to, then from the theme itself.
         */
        public Builder(final Context context) {
            final TypedArray attributes = context.getTheme().obtainStyledAttributes(null, searchViewAttrs, defStyleAttr, 0);
            // Used only to look up the fallback colors passed below.
            Resources res = context.getResources();

            // TypedArray.getColor returns its second argument only when the attribute is
            // undefined, so these library colors act as defaults, not overrides.
            backgroundColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__backgroundColor, res.getColor(R.color.pspdf__color_white));

            inputFieldTextColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__inputFieldTextColor, res.getColor(R.color.pspdf__color_gray_dark));
            inputFieldHintColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__inputFieldHintColor, res.getColor(R.color.pspdf__color_gray));
            inputFieldBackgroundColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__inputFieldBackgroundColor, res.getColor(android.R.color.transparent));

            separatorColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__separatorColor, res.getColor(R.color.pspdf__color_gray_light));
            // getResourceId yields 0 when the style sets no selector, and that 0 is stored
            // unchanged; unlike its neighbours this value is a resource ID rather than a color.
            listSelector = attributes.getResourceId(R.styleable.pspdf__SearchViewModular_pspdf__listItemSelector, 0);
            listItemBackgroundColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__listItemBackgroundColor, res.getColor(android.R.color.transparent));
            listItemTitleColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__listItemTitleColor, res.getColor(R.color.pspdf__color_gray));
            listItemSubtitleColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__listItemSubtitleColor, res.getColor(R.color.pspdf__color_gray_dark));
            highlightBackgroundColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__highlightBackgroundColor, res.getColor(R.color.pspdf__color_highlight));
            highlightTextColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__highlightTextColor, res.getColor(R.color.pspdf__color_black));
            highlightBorderColor = attributes.getColor(R.styleable.pspdf__SearchViewModular_pspdf__highlightBorderColor, res.getColor(R.color.pspdf__color_black));

            // Fall back to 2 and 80 when the style leaves these attributes out.
            startSearchChars = attributes.getInt(R.styleable.pspdf__SearchViewModular_pspdf__startSearchChars, 2);
            snippetLength = attributes.getInt(R.styleable.pspdf__SearchViewModular_pspdf__snippetLength, 80);

            // recycle() returns the TypedArray to the system pool, so it must come after the last
            // read; the array may not be used after this line.
            attributes.recycle();
        }

        /**
         * Each setter overwrites one theme-derived value and returns this, so calls chain, e.g.
         * new Builder(context).setBackgroundColor(color).build().
         */
        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setInputFieldTextColor(int inputFieldTextColor) {
            this.inputFieldTextColor = inputFieldTextColor;
            return this;
        }

        public Builder setInputFieldHintColor(int inputFieldHintColor) {
            this.inputFieldHintColor = inputFieldHintColor;
            return this;
        }

        public Builder setInputFieldBackgroundColor(int inputFieldBackgroundColor) {
            this.inputFieldBackgroundColor = inputFieldBackgroundColor;
            return this;
        }

        public Builder setSeparatorColor(int separatorColor) {
            this.separatorColor = separatorColor;
            return this;
        }

        public Builder setListItemBackgroundColor(int listItemBackgroundColor) {
            this.listItemBackgroundColor = listItemBackgroundColor;
            return this;
        }

        public Builder setListItemTitleColor(int listItemTitleColor) {
            this.listItemTitleColor = listItemTitleColor;
            return this;
        }

        public Builder setListItemSubtitleColor(int listItemSubtitleColor) {
            this.listItemSubtitleColor = listItemSubtitleColor;
            return this;
        }

        /**
         * Expects a resource ID like the one read from pspdf__listItemSelector; 0 matches what the
         * constructor stores when the theme gives no selector.
         */
        public Builder setListSelector(int listSelector) {
            this.listSelector = listSelector;
            return this;
        }

        public Builder setHighlightBackgroundColor(int highlightBackgroundColor) {
            this.highlightBackgroundColor = highlightBackgroundColor;
            return this;
        }

        public Builder setHighlightTextColor(int highlightTextColor) {
            this.highlightTextColor = highlightTextColor;
            return this;
        }

        public Builder setHighlightBorderColor(int highlightBorderColor) {
            this.highlightBorderColor = highlightBorderColor;
            return this;

        }

        /**
         * Stored without validation, unlike the thumbnail width and height setters of the
         * thumbnail bar builder.
         */
        public Builder setStartSearchChars(int startSearchChars) {
            this.startSearchChars = startSearchChars;
            return this;
        }

        public Builder setSnippetLength(int snippetLength) {
            this.snippetLength = snippetLength;
            return this;
        }

        /**
         * Can be called repeatedly; each call creates a new object from the current field values.
         */
        public ModularSearchThemeConfiguration build() {
            return new AutoParcel_ModularSearchThemeConfiguration(backgroundColor,
                    inputFieldTextColor,
                    inputFieldHintColor,
                    inputFieldBackgroundColor,
                    separatorColor,
                    listItemBackgroundColor,
                    listItemTitleColor,
                    listItemSubtitleColor,
                    listSelector,
                    highlightBackgroundColor,
                    highlightTextColor,
                    highlightBorderColor,
                    startSearchChars,
                    snippetLength
            );
        }
    }

}
