/*
 * Describes the viewer activity's settings through abstract getters, implemented by
 * AutoParcel_PSPDFActivityConfiguration so the whole set can be parcelled. The nested builder
 * wraps a PSPDFConfiguration.Builder and forwards document-level settings to it. It keeps only the
 * title and the thumbnail bar, search and outline flags itself. build first builds the document
 * configuration, then passes it together with those values and constants for everything else.
 */
package com.pspdfkit.configuration.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.pspdfkit.R;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.annotations.AnnotationEditingConfiguration;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.theming.ActionBarIconsThemeConfiguration;
import com.pspdfkit.configuration.theming.DocumentThemeConfiguration;
import com.pspdfkit.configuration.theming.InlineSearchThemeConfiguration;
import com.pspdfkit.configuration.theming.ModularSearchThemeConfiguration;
import com.pspdfkit.configuration.theming.OutlineThemeConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailBarThemeConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailGridThemeConfiguration;

import java.util.EnumSet;

/**
 * Settings of the viewer activity: the document configuration plus what the activity shows around
 * it. Travels in the activity's Intent.
 */
public abstract class PSPDFActivityConfiguration implements Parcelable {

    /** Search type of the search view that sits inline in the action bar. */
    public static final int SEARCH_INLINE = 1;

    public abstract PSPDFConfiguration getConfiguration();

    public abstract String getActivityClass();

    public abstract Bundle getActivityExtras();

    public abstract String getActivityTitle();

    public abstract int getLayout();

    public abstract boolean isImmersiveMode();

    public abstract boolean isShowPageNumberOverlay();

    public abstract boolean isShowPageLabels();

    public abstract boolean isThumbnailBarEnabled();

    public abstract boolean isThumbnailGridEnabled();

    public abstract boolean isSearchEnabled();

    public abstract int getSearchType();

    public abstract boolean isAnnotationListEnabled();

    /**
     * An EnumSet, so iterating it follows the declaration order of AnnotationType.
     */
    public abstract EnumSet<AnnotationType> getListedAnnotationTypes();

    public abstract boolean isOutlineEnabled();

    public abstract int page();

    public abstract ActionBarIconsThemeConfiguration getActionBarIconsThemeConfiguration();

    public abstract InlineSearchThemeConfiguration getInlineSearchThemeConfiguration();

    public abstract ModularSearchThemeConfiguration getModularSearchThemeConfiguration();

    public abstract OutlineThemeConfiguration getOutlineThemeConfiguration();

    public abstract ThumbnailBarThemeConfiguration getThumbnailBarThemeConfiguration();

    public abstract ThumbnailGridThemeConfiguration getThumbnailGridThemeConfiguration();

    public abstract DocumentThemeConfiguration getDocumentThemeConfiguration();

    /**
     * Starts with the thumbnail bar and page number overlay shown, and outline, search, thumbnail
     * grid and annotation list off; theme configurations left null fall back to the defaults of
     * the views. The licence key goes into the document configuration as given.
     */
    public static class Builder {

        /**
         * Collects document-level settings. It is built only inside build(), so each build call
         * produces a fresh document configuration from its current state.
         */
        private final PSPDFConfiguration.Builder configuration;
        /**
         * Null unless title is called; the value is passed on as given.
         */
        private String activityTitle;
        private boolean thumbnailBarEnabled = true;
        private boolean searchEnabled = false;
        private boolean outlineEnabled = false;

        /**
         * The context is unused. The licence key goes straight to the document builder without
         * checks.
         */
        public Builder(Context context, String licenseKey) {
            configuration = new PSPDFConfiguration.Builder(licenseKey);
        }

        /**
         * Forwarded to the wrapped document builder rather than kept here, so the value ends up
         * inside getConfiguration's result.
         */
        public Builder annotationEditingConfiguration(AnnotationEditingConfiguration annotationEditingConfiguration) {
            configuration.annotationEditingConfiguration(annotationEditingConfiguration);
            return this;
        }

        /**
         * Like the editing configuration, this lives only in the wrapped document builder.
         */
        public Builder scrollDirection(PageScrollDirection scrollDirection) {
            configuration.scrollDirection(scrollDirection);
            return this;
        }

        /**
         * Outline, search and thumbnail bar each have a one-way switch. No method turns a flag
         * back, so the builder's starting values can only be flipped once.
         */
        public Builder enableOutline() {
            outlineEnabled = true;
            return this;
        }

        public Builder enableSearch() {
            searchEnabled = true;
            return this;
        }

        /**
         * The thumbnail bar starts enabled, so this is the only way to turn it off.
         */
        public Builder hideThumbnailBar() {
            thumbnailBarEnabled = false;
            return this;
        }

        public Builder title(String title) {
            activityTitle = title;
            return this;
        }

        public PSPDFActivityConfiguration build() {
            // Only the title and the thumbnail bar, search and outline flags come from the
            // builder. The other arguments are fixed: the library's pspdf__activity layout,
            // SEARCH_INLINE, an empty EnumSet of annotation types, 0, and nulls.
            return new AutoParcel_PSPDFActivityConfiguration(configuration.build(),
                    null,
                    null,
                    activityTitle,
                    R.layout.pspdf__activity,
                    false,
                    true,
                    true,
                    thumbnailBarEnabled,
                    false,
                    searchEnabled,
                    SEARCH_INLINE,
                    false,
                    EnumSet.noneOf(AnnotationType.class),
                    outlineEnabled,
                    0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
        }
    }
}
