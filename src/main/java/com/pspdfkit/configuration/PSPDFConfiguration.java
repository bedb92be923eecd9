/*
 * Defines the read-only settings contract for the PDF view as abstract getters, plus a Builder
 * that gathers values on top of defaults and produces the concrete immutable instance. Each
 * Builder setter stores one value and returns the same Builder, so calls can be chained in any
 * order. maxZoomScale is the only setter that changes its input, passing it through
 * ClampUtils.clamp. build hands every value to the AutoParcel_PSPDFConfiguration constructor,
 * which is where null checks on the license key and the scroll and fit modes happen.
 */
package com.pspdfkit.configuration;

import android.graphics.Color;
import android.os.Parcelable;

import com.pspdfkit.configuration.annotations.AnnotationEditingConfiguration;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;
import com.pspdfkit.configuration.theming.AnnotationToolbarThemeConfiguration;
import com.pspdfkit.framework.utilities.ClampUtils;

/**
 * Configuration for the registered PDF components.
 */
public abstract class PSPDFConfiguration implements Parcelable {

    /**
     * Integer.MIN_VALUE, assigned in the static block below, is the builder's default for
     * loadingProgressDrawable; it is distinct from null, which the builder also accepts, and
     * getLoadingProgressDrawable returns it unchanged when no drawable was set.
     */
    public static final Integer DEFAULT_LOADING_PROGRESS_DRAWABLE;

    public abstract String getLicenseKey();

    public abstract PageScrollDirection getScrollDirection();

    public abstract PageScrollMode getScrollMode();

    public abstract PageFitMode getFitMode();

    public abstract int getBackgroundColor();

    /**
     * A Drawable resource that is shown when the document is loading.
     */
    public abstract Integer getLoadingProgressDrawable();

    public abstract int getMemoryCacheSize();

    public abstract int getDiskCacheSize();

    public abstract boolean isInvertColors();

    public abstract boolean isToGrayscale();

    public abstract float getStartZoomScale();

    public abstract float getMaxZoomScale();

    public abstract boolean shouldZoomOutBounce();

    public abstract boolean isTextSelectionEnabled();

    public abstract AnnotationEditingConfiguration getAnnotationEditingConfiguration();

    public abstract AnnotationRenderConfiguration getAnnotationRenderConfiguration();

    public abstract AnnotationToolbarThemeConfiguration getAnnotationToolbarThemeConfiguration();

    public abstract boolean isLoggingEnabled();

    public abstract boolean isAutosaveEnabled();

    public abstract int getPagePadding();

    static {
        DEFAULT_LOADING_PROGRESS_DRAWABLE = Integer.MIN_VALUE;
    }

    /**
     * Builder for a {@link PSPDFConfiguration}.
     */
    public static class Builder {

        /**
         * Not null-checked here; a null key is only rejected when build reaches the
         * AutoParcel_PSPDFConfiguration constructor, which throws NullPointerException.
         */
        private final String licenseKey;

        /**
         * These three layout values must stay non-null: their setters accept null, but build then
         * throws NullPointerException.
         */
        private PageScrollDirection scrollDirection = PageScrollDirection.HORIZONTAL;
        private PageScrollMode scrollMode = PageScrollMode.PER_PAGE;
        private PageFitMode fitMode = PageFitMode.FIT_TO_SCREEN;

        private int backgroundColor = Color.WHITE;

        private Integer loadingProgressDrawable = DEFAULT_LOADING_PROGRESS_DRAWABLE;

        private boolean invertColors = false;
        private boolean toGrayscale = false;

        /**
         * startZoomScale is stored as given, while the maxZoomScale default of 15 lies within the
         * 1.0f to 20.0f bounds its setter passes to ClampUtils.clamp.
         */
        private float startZoomScale = 1f;
        private float maxZoomScale = 15f;
        private boolean zoomOutBounce = true;

        private AnnotationEditingConfiguration annotationEditingConfiguration;
        private AnnotationRenderConfiguration annotationRenderConfiguration;
        private AnnotationToolbarThemeConfiguration annotationToolbarThemeConfiguration;

        private boolean loggingEnabled = true;
        private boolean autosaveEnabled = true;
        private boolean textSelectionEnabled = true;

        private int pagePadding = 16;

        /**
         * Computed once, when each Builder is constructed, as a quarter of Runtime.maxMemory in
         * bytes, cast to int before dividing; e.g. a heap limit of 268435456 bytes gives 67108864.
         */
        private int memoryCacheSize = (((int) Runtime.getRuntime().maxMemory()) / 4);

        private int diskCacheSize = 0;

        public Builder(String licenseKey) {
            this.licenseKey = licenseKey;
        }

        public Builder scrollDirection(PageScrollDirection scrollDirection) {
            this.scrollDirection = scrollDirection;
            return this;
        }

        public Builder scrollMode(PageScrollMode scrollMode) {
            this.scrollMode = scrollMode;
            return this;
        }

        public Builder fitMode(PageFitMode fitMode) {
            this.fitMode = fitMode;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * Accepts null as a value distinct from DEFAULT_LOADING_PROGRESS_DRAWABLE; both survive
         * parcelling and equals tells them apart.
         */
        public Builder loadingProgressDrawable(Integer loadingProgressDrawable) {
            this.loadingProgressDrawable = loadingProgressDrawable;
            return this;
        }

        public Builder memoryCacheSize(int memoryCacheSize) {
            this.memoryCacheSize = memoryCacheSize;
            return this;
        }

        public Builder diskCacheSize(int diskCacheSize) {
            this.diskCacheSize = diskCacheSize;
            return this;
        }

        public Builder invertColors(boolean invertColors) {
            this.invertColors = invertColors;
            return this;
        }

        public Builder toGrayscale(boolean toGrayscale) {
            this.toGrayscale = toGrayscale;
            return this;
        }

        public Builder startZoomScale(float startZoomScale) {
            this.startZoomScale = startZoomScale;
            return this;
        }

        /**
         * The argument goes through ClampUtils.clamp with bounds 1.0f and 20.0f, and build uses
         * that result rather than the raw argument.
         */
        public Builder maxZoomScale(float maxZoomScale) {
            this.maxZoomScale = ClampUtils.clamp(maxZoomScale, 1.0f, 20.0f);
            return this;
        }

        public Builder zoomOutBounce(boolean zoomOutBounce) {
            this.zoomOutBounce = zoomOutBounce;
            return this;
        }

        public Builder annotationEditingConfiguration(AnnotationEditingConfiguration annotationEditingConfiguration) {
            this.annotationEditingConfiguration = annotationEditingConfiguration;
            return this;
        }

        public Builder annotationRenderConfiguration(AnnotationRenderConfiguration annotationRenderConfiguration) {
            this.annotationRenderConfiguration = annotationRenderConfiguration;
            return this;
        }

        public Builder annotationToolbarThemeConfiguration(AnnotationToolbarThemeConfiguration annotationToolbarThemeConfiguration) {
            this.annotationToolbarThemeConfiguration = annotationToolbarThemeConfiguration;
            return this;
        }

        public Builder loggingEnabled(boolean loggingEnabled) {
            this.loggingEnabled = loggingEnabled;
            return this;
        }

        public Builder autosaveEnabled(boolean autosaveEnabled) {
            this.autosaveEnabled = autosaveEnabled;
            return this;
        }

        public Builder textSelectionEnabled(boolean textSelectionEnabled) {
            this.textSelectionEnabled = textSelectionEnabled;
            return this;
        }

        public Builder pagePadding(int pagePadding) {
            this.pagePadding = pagePadding;
            return this;
        }

        /**
         * Each call creates a new instance from the current values, so the Builder can be changed
         * and reused afterwards without affecting instances already built. Arguments follow the
         * constructor's order, in which textSelectionEnabled comes right after zoomOutBounce
         * rather than with the other flags, so a misplaced boolean here would compile and silently
         * swap two settings.
         */
        public PSPDFConfiguration build() {
            return new AutoParcel_PSPDFConfiguration(licenseKey,
                    scrollDirection,
                    scrollMode,
                    fitMode,
                    backgroundColor,
                    loadingProgressDrawable,
                    memoryCacheSize,
                    diskCacheSize,
                    invertColors,
                    toGrayscale,
                    startZoomScale,
                    maxZoomScale,
                    zoomOutBounce,
                    textSelectionEnabled,
                    annotationEditingConfiguration,
                    annotationRenderConfiguration,
                    annotationToolbarThemeConfiguration,
                    loggingEnabled,
                    autosaveEnabled,
                    pagePadding);
        }
    }

}
