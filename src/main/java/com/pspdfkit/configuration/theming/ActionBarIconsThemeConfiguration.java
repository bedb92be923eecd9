/*
 * Describes the colors and drawables of the action bar buttons, each in a normal and an activated
 * form, plus an edit-annotations icon. The nested Builder first fills every value from the action
 * bar icon style set in the current theme, and falls back to built-in defaults for any attribute
 * the theme leaves unset. Callers can then override single values before build copies them into an
 * immutable parcelable instance. A Builder can be reused: each build call creates a new object,
 * and later setter calls leave objects already built unchanged.
 */
package com.pspdfkit.configuration.theming;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcelable;

import com.pspdfkit.R;

public abstract class ActionBarIconsThemeConfiguration implements Parcelable {

    /**
     * As filled by the Builder, the two color getters return resolved color ints, while the icon
     * getters return drawable resource ids.
     */
    public abstract int getIconsColor();

    public abstract int getIconsColorActivated();

    public abstract int getOutlineIcon();

    public abstract int getSearchIcon();

    public abstract int getThumbnailGridIcon();

    public abstract int getSearchIconActivated();

    public abstract int getOutlineIconActivated();

    public abstract int getThumbnailGridIconActivated();

    public abstract int getEditAnnotationsIcon();

    public static class Builder {

        /**
         * These are the attribute set and the default-style attribute handed to
         * obtainStyledAttributes; the style that the theme assigns to that attribute supplies the
         * values read in the constructor.
         */
        private static final int[] styleables = R.styleable.pspdf__ActionBarIcons;
        private static final int defStyleAttr = R.attr.pspdf__actionBarIconsStyle;

        private int iconsColor;
        private int outlineIcon;
        private int searchIcon;
        private int thumbnailGridIcon;
        private int editAnnotationsIcon;
        private int iconsColorActivated;
        private int outlineIconActivated;
        private int searchIconActivated;
        private int thumbnailGridIconActivated;

        public Builder(Context context) {
            // With no AttributeSet and a default style resource of 0, only the style referenced
            // from the theme through defStyleAttr is consulted; if the theme sets none, every
            // lookup below returns its fallback.
            TypedArray array = context.getTheme().obtainStyledAttributes(null, styleables, defStyleAttr, 0);
            Resources resources = context.getResources();

            // getColor resolves a finished color int, while the icon lookups use getResourceId and
            // keep only the drawable id, to be loaded later.
            iconsColor = array.getColor(R.styleable.pspdf__ActionBarIcons_pspdf__iconsColor, resources.getColor(R.color.pspdf__color_white));
            outlineIcon = array.getResourceId(R.styleable.pspdf__ActionBarIcons_pspdf__outlineIcon, R.drawable.pspdf__ic_outline);
            searchIcon = array.getResourceId(R.styleable.pspdf__ActionBarIcons_pspdf__searchIcon, R.drawable.pspdf__ic_search);
            thumbnailGridIcon = array.getResourceId(R.styleable.pspdf__ActionBarIcons_pspdf__gridIcon, R.drawable.pspdf__ic_thumbnails);
            editAnnotationsIcon = array.getResourceId(R.styleable.pspdf__ActionBarIcons_pspdf__editAnnotationsIcon, R.drawable.pspdf__ic_edit_annotations);

            iconsColorActivated = array.getColor(R.styleable.pspdf__ActionBarIcons_pspdf__iconsColorActivated, resources.getColor(R.color.pspdf__color_white));
            // Unless the theme overrides them, the activated outline and search icons fall back to
            // the same drawables as their normal forms, while the grid falls back to a separate
            // active drawable; both colors also fall back to the same white resource.
            outlineIconActivated = array.getResourceId(R.styleable.pspdf__ActionBarIcons_pspdf__outlineIconActivated, R.drawable.pspdf__ic_outline);
            searchIconActivated = array.getResourceId(R.styleable.pspdf__ActionBarIcons_pspdf__searchIconActivated, R.drawable.pspdf__ic_search);
            thumbnailGridIconActivated = array.getResourceId(R.styleable.pspdf__ActionBarIcons_pspdf__gridIconActivated, R.drawable.pspdf__ic_thumbnails_active);

            // The TypedArray must not be read after this call, which is why every value is copied
            // into a field above first.
            array.recycle();
        }

        /**
         * Like every setter here, it stores the value without checking it as a color or resource
         * id and returns this so calls can be chained.
         */
        public Builder setIconsColor(int iconsColor) {
            this.iconsColor = iconsColor;
            return this;
        }

        public Builder setIconsColorActivated(int iconsColorActivated) {
            this.iconsColorActivated = iconsColorActivated;
            return this;
        }

        public Builder setOutlineIcon(int outlineIcon) {
            this.outlineIcon = outlineIcon;
            return this;
        }

        public Builder setSearchIcon(int searchIcon) {
            this.searchIcon = searchIcon;
            return this;
        }

        public Builder setThumbnailGridIcon(int thumbnailGridIcon) {
            this.thumbnailGridIcon = thumbnailGridIcon;
            return this;
        }

        public Builder setOutlineIconActivated(int outlineIconActivated) {
            this.outlineIconActivated = outlineIconActivated;
            return this;
        }

        public Builder setSearchIconActivated(int searchIconActivated) {
            this.searchIconActivated = searchIconActivated;
            return this;
        }

        public Builder setThumbnailGridIconActivated(int thumbnailGridIconActivated) {
            this.thumbnailGridIconActivated = thumbnailGridIconActivated;
            return this;
        }

        public Builder setEditAnnotationsIcon(int editAnnotationsIcon) {
            this.editAnnotationsIcon = editAnnotationsIcon;
            return this;
        }

        /**
         * The values go positionally into nine int parameters, so this order must match the
         * constructor exactly; a swap would still compile but would attach icons to the wrong
         * buttons.
         */
        public ActionBarIconsThemeConfiguration build() {
            return new AutoParcel_ActionBarIconsThemeConfiguration(
                    iconsColor,
                    iconsColorActivated,
                    outlineIcon,
                    searchIcon,
                    thumbnailGridIcon,
                    searchIconActivated,
                    outlineIconActivated,
                    thumbnailGridIconActivated,
                    editAnnotationsIcon
            );
        }

    }

}
