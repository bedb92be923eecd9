/*
 * Describes how the annotation toolbar draws its tool buttons: a normal and an activated icon
 * color, plus one drawable each for highlight, squiggly, strike-out, underline, note, ink, free
 * text and trash. The nested Builder reads starting values from the annotation toolbar icon style
 * set in the current theme, and falls back to built-in colors and drawables for unset attributes.
 * It accepts overrides through fluent setters, and build produces an immutable parcelable value
 * from what it holds at that moment.
 */
package com.pspdfkit.configuration.theming;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;

import com.pspdfkit.R;

public abstract class AnnotationToolbarThemeConfiguration implements Parcelable {

    /**
     * As filled by the Builder, the color getters return resolved color ints and the icon getters
     * return drawable resource ids.
     */
    public abstract int getIconsColor();

    public abstract int getActivatedIconsColor();

    public abstract int getHighlightIcon();

    public abstract int getSquigglyIcon();

    public abstract int getStrikeOutIcon();

    public abstract int getUnderlineIcon();

    public abstract int getNoteIcon();

    public abstract int getInkIcon();

    public abstract int getFreeTextIcon();

    public abstract int getTrashIcon();

    public static class Builder {

        /**
         * Attribute set and default-style attribute for obtainStyledAttributes; the style that the
         * theme assigns to that attribute supplies the initial values.
         */
        private static final int[] styleables = R.styleable.pspdf__AnnotationToolbarIcons;
        private static final int defStyleAttr = R.attr.pspdf__annotationToolbarIconsStyle;

        private int iconsColor;
        private int iconsColorActivated;

        private int highlightIcon;
        private int squigglyIcon;
        private int strikeoutIcon;
        private int underlineIcon;
        private int noteIcon;
        private int inkIcon;
        private int freeTextIcon;
        private int trashIcon;

        public Builder(Context context) {
            // No AttributeSet and a default style resource of 0, so only the theme's style behind
            // defStyleAttr is read; if the theme sets none, every lookup falls back to the
            // defaults given below.
            TypedArray array = context.getTheme().obtainStyledAttributes(null, styleables, defStyleAttr, 0);
            Resources resources = context.getResources();

            iconsColor = array.getColor(R.styleable.pspdf__AnnotationToolbarIcons_pspdf__iconsColor, resources.getColor(R.color.pspdf__color_white));
            // Both colors fall back to the same white resource, so unless the theme or a setter
            // changes one of them, the activated state is drawn in the same color as the normal
            // state.
            iconsColorActivated = array.getColor(R.styleable.pspdf__AnnotationToolbarIcons_pspdf__iconsColorActivated, resources.getColor(R.color.pspdf__color_white));

            // getResourceId keeps the drawable id rather than loading the drawable; the id is
            // stored as is.
            highlightIcon = array.getResourceId(R.styleable.pspdf__AnnotationToolbarIcons_pspdf__highlightIcon, R.drawable.pspdf__ic_highlight);
            squigglyIcon = array.getResourceId(R.styleable.pspdf__AnnotationToolbarIcons_pspdf__squigglyIcon, R.drawable.pspdf__ic_squiggly);
            strikeoutIcon = array.getResourceId(R.styleable.pspdf__AnnotationToolbarIcons_pspdf__strikeoutIcon, R.drawable.pspdf__ic_strikeout);
            underlineIcon = array.getResourceId(R.styleable.pspdf__AnnotationToolbarIcons_pspdf__underlineIcon, R.drawable.pspdf__ic_underline);
            noteIcon = array.getResourceId(R.styleable.pspdf__AnnotationToolbarIcons_pspdf__noteIcon, R.drawable.pspdf__ic_note);
            inkIcon = array.getResourceId(R.styleable.pspdf__AnnotationToolbarIcons_pspdf__inkIcon, R.drawable.pspdf__ic_stylus);
            freeTextIcon = array.getResourceId(R.styleable.pspdf__AnnotationToolbarIcons_pspdf__freeTextIcon, R.drawable.pspdf__ic_freetext);
            trashIcon = array.getResourceId(R.styleable.pspdf__AnnotationToolbarIcons_pspdf__trashIcon, R.drawable.pspdf__ic_delete);

            // Recycling hands the TypedArray back for reuse; it must not be read afterwards, so
            // every value has been copied out above.
            array.recycle();
        }

        /**
         * Unlike the action bar builder, these setters have no set prefix; each stores its value
         * unchecked and returns this for chaining.
         */
        public Builder iconsColor(int iconsColor) {
            this.iconsColor = iconsColor;
            return this;
        }

        public Builder iconsColorActivated(int iconsColorActivated) {
            this.iconsColorActivated = iconsColorActivated;
            return this;
        }

        public Builder highlightIcon(int highlightIcon) {
            this.highlightIcon = highlightIcon;
            return this;
        }

        public Builder squigglyIcon(int squigglyIcon) {
            this.squigglyIcon = squigglyIcon;
            return this;
        }

        /**
         * The value set here comes back from getStrikeOutIcon on the built object.
         */
        public Builder strikeoutIcon(int strikeoutIcon) {
            this.strikeoutIcon = strikeoutIcon;
            return this;
        }

        public Builder underlineIcon(int underlineIcon) {
            this.underlineIcon = underlineIcon;
            return this;
        }

        public Builder noteIcon(int noteIcon) {
            this.noteIcon = noteIcon;
            return this;
        }

        public Builder inkIcon(int inkIcon) {
            this.inkIcon = inkIcon;
            return this;
        }

        public Builder freeTextIcon(int freeTextIcon) {
            this.freeTextIcon = freeTextIcon;
            return this;
        }

        public Builder trashIcon(int trashIcon) {
            this.trashIcon = trashIcon;
            return this;
        }

        /**
         * The values are passed positionally into ten int parameters, so the order must match the
         * constructor; here iconsColorActivated fills the activatedIconsColor slot, and a swap
         * anywhere would still compile.
         */
        public AnnotationToolbarThemeConfiguration build() {
            return new AutoParcel_AnnotationToolbarThemeConfiguration(
                    iconsColor,
                    iconsColorActivated,
                    highlightIcon,
                    squigglyIcon,
                    strikeoutIcon,
                    underlineIcon,
                    noteIcon,
                    inkIcon,
                    freeTextIcon,
                    trashIcon
            );
        }

    }

}
