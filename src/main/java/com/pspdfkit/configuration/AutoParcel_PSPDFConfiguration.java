/*
 * Holds one immutable set of viewer settings as the concrete PSPDFConfiguration and moves it
 * across Android Parcels. Builder.build calls the package-private constructor, which rejects null
 * for the license key and the three page-layout enums and stores everything else as given.
 * writeToParcel writes the twenty values in field order, and CREATOR hands a Parcel to the private
 * constructor, which reads them back in that same order and then delegates to the main
 * constructor, so the null checks run again when an object is unparcelled. equals and hashCode
 * cover the same twenty values, and equals accepts any PSPDFConfiguration by going through its
 * getters.
 */
package com.pspdfkit.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.pspdfkit.configuration.annotations.AnnotationEditingConfiguration;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;
import com.pspdfkit.configuration.theming.AnnotationToolbarThemeConfiguration;

/**
 * Every field is final and no setter exists, so an instance never changes after construction, its
 * hashCode stays stable and one instance can be shared freely.
 */
final class AutoParcel_PSPDFConfiguration extends PSPDFConfiguration {

    /**
     * Android looks up this public static field named CREATOR to rebuild objects from a Parcel;
     * createFromParcel passes the Parcel to the private constructor, and newArray only allocates a
     * typed array whose slots are null.
     */
    public static final Parcelable.Creator<AutoParcel_PSPDFConfiguration> CREATOR = new Parcelable.Creator<AutoParcel_PSPDFConfiguration>() {
        @Override
        public AutoParcel_PSPDFConfiguration createFromParcel(Parcel in) {
            return new AutoParcel_PSPDFConfiguration(in);
        }

        @Override
        public AutoParcel_PSPDFConfiguration[] newArray(int size) {
            return new AutoParcel_PSPDFConfiguration[size];
        }
    };

    /**
     * Passed to every readValue call so that values read back, such as the enums and the
     * annotation configuration objects, are resolved with the class loader that loaded this class
     * rather than a default one.
     */
    private static final ClassLoader classLoader = AutoParcel_PSPDFConfiguration.class.getClassLoader();

    private final String licenseKey;
    private final PageScrollDirection scrollDirection;
    private final PageScrollMode scrollMode;
    private final PageFitMode fitMode;
    private final int backgroundColor;
    /**
     * Boxed so it can be null; the builder's default is DEFAULT_LOADING_PROGRESS_DRAWABLE, not
     * null, and equals and hashCode treat null as its own distinct value.
     */
    private final Integer loadingProgressDrawable;
    private final int memoryCacheSize;
    private final int diskCacheSize;
    private final boolean invertColors;
    private final boolean toGrayscale;
    private final float startZoomScale;
    private final float maxZoomScale;
    private final boolean zoomOutBounce;
    private final boolean textSelectionEnabled;
    /**
     * The three annotation configuration fields are optional and stay null unless set on the
     * builder; equals and hashCode compare and hash them null-safely.
     */
    private final AnnotationEditingConfiguration annotationEditingConfiguration;
    private final AnnotationRenderConfiguration annotationRenderConfiguration;
    private final AnnotationToolbarThemeConfiguration annotationToolbarThemeConfiguration;
    private final boolean loggingEnabled;
    private final boolean autosaveEnabled;
    private final int pagePadding;

    /**
     * Only the first four arguments are checked for null, and the exception message names the
     * getter, e.g. a null fitMode fails with "Null getFitMode"; every other reference argument may
     * be null and is stored as is. No range checks happen here, so any limiting of values has to
     * happen before this call, as Builder.maxZoomScale does.
     */
    AutoParcel_PSPDFConfiguration(String licenseKey, PageScrollDirection scrollDirection, PageScrollMode scrollMode, PageFitMode fitMode, int backgroundColor, Integer loadingProgressDrawable, int memoryCacheSize, int diskCacheSize, boolean invertColors, boolean toGrayscale, float startZoomScale, float maxZoomScale, boolean zoomOutBounce, boolean textSelectionEnabled, AnnotationEditingConfiguration annotationEditingConfiguration, AnnotationRenderConfiguration annotationRenderConfiguration, AnnotationToolbarThemeConfiguration annotationToolbarThemeConfiguration, boolean loggingEnabled, boolean autosaveEnabled, int pagePadding) {
        if (licenseKey == null) {
            throw new NullPointerException("Null getLicenseKey");
        }
        this.licenseKey = licenseKey;
        if (scrollDirection == null) {
            throw new NullPointerException("Null getScrollDirection");
        }
        this.scrollDirection = scrollDirection;
        if (scrollMode == null) {
            throw new NullPointerException("Null getScrollMode");
        }
        this.scrollMode = scrollMode;
        if (fitMode == null) {
            throw new NullPointerException("Null getFitMode");
        }
        this.fitMode = fitMode;
        this.backgroundColor = backgroundColor;
        this.loadingProgressDrawable = loadingProgressDrawable;
        this.memoryCacheSize = memoryCacheSize;
        this.diskCacheSize = diskCacheSize;
        this.invertColors = invertColors;
        this.toGrayscale = toGrayscale;
        this.startZoomScale = startZoomScale;
        this.maxZoomScale = maxZoomScale;
        this.zoomOutBounce = zoomOutBounce;
        this.textSelectionEnabled = textSelectionEnabled;
        this.annotationEditingConfiguration = annotationEditingConfiguration;
        this.annotationRenderConfiguration = annotationRenderConfiguration;
        this.annotationToolbarThemeConfiguration = annotationToolbarThemeConfiguration;
        this.loggingEnabled = loggingEnabled;
        this.autosaveEnabled = autosaveEnabled;
        this.pagePadding = pagePadding;
    }

    /**
     * Reads the twenty values in exactly the order writeToParcel writes them, matching the main
     * constructor's parameter order; swapping two writes would either throw ClassCastException or,
     * for same-typed neighbours such as memoryCacheSize and diskCacheSize, silently assign values
     * to the wrong setting. Primitive parameters are filled by unboxing the Integer, Boolean or
     * Float that was read, which throws NullPointerException if a null arrives for one of them.
     */
    private AutoParcel_PSPDFConfiguration(final Parcel in) {
        this((String) in.readValue(classLoader), (PageScrollDirection) in.readValue(classLoader), (PageScrollMode) in.readValue(classLoader), (PageFitMode) in.readValue(classLoader), (Integer) in.readValue(classLoader), (Integer) in.readValue(classLoader), (Integer) in.readValue(classLoader), (Integer) in.readValue(classLoader), (Boolean) in.readValue(classLoader), (Boolean) in.readValue(classLoader), (Float) in.readValue(classLoader), (Float) in.readValue(classLoader), (Boolean) in.readValue(classLoader), (Boolean) in.readValue(classLoader), (AnnotationEditingConfiguration) in.readValue(classLoader), (AnnotationRenderConfiguration) in.readValue(classLoader), (AnnotationToolbarThemeConfiguration) in.readValue(classLoader), (Boolean) in.readValue(classLoader), (Boolean) in.readValue(classLoader), (Integer) in.readValue(classLoader));
    }

    @Override
    public String getLicenseKey() {
        return licenseKey;
    }

    @Override
    public PageScrollDirection getScrollDirection() {
        return scrollDirection;
    }

    @Override
    public PageScrollMode getScrollMode() {
        return scrollMode;
    }

    @Override
    public PageFitMode getFitMode() {
        return fitMode;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public Integer getLoadingProgressDrawable() {
        return loadingProgressDrawable;
    }

    @Override
    public int getMemoryCacheSize() {
        return memoryCacheSize;
    }

    @Override
    public int getDiskCacheSize() {
        return diskCacheSize;
    }

    @Override
    public boolean isInvertColors() {
        return invertColors;
    }

    @Override
    public boolean isToGrayscale() {
        return toGrayscale;
    }

    @Override
    public float getStartZoomScale() {
        return startZoomScale;
    }

    @Override
    public float getMaxZoomScale() {
        return maxZoomScale;
    }

    @Override
    public boolean shouldZoomOutBounce() {
        return zoomOutBounce;
    }

    @Override
    public boolean isTextSelectionEnabled() {
        return textSelectionEnabled;
    }

    @Override
    public AnnotationEditingConfiguration getAnnotationEditingConfiguration() {
        return annotationEditingConfiguration;
    }

    @Override
    public AnnotationRenderConfiguration getAnnotationRenderConfiguration() {
        return annotationRenderConfiguration;
    }

    @Override
    public AnnotationToolbarThemeConfiguration getAnnotationToolbarThemeConfiguration() {
        return annotationToolbarThemeConfiguration;
    }

    @Override
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    @Override
    public boolean isAutosaveEnabled() {
        return autosaveEnabled;
    }

    @Override
    public int getPagePadding() {
        return pagePadding;
    }

    /**
     * Labels each value with its getter name rather than its field name, e.g. "getFitMode=", and
     * string concatenation prints null optional fields as "null".
     */
    @Override
    public String toString() {
        return "PSPDFConfiguration{getLicenseKey=" + licenseKey + ", getScrollDirection=" + scrollDirection + ", getScrollMode=" + scrollMode
                + ", getFitMode=" + fitMode + ", getBackgroundColor=" + backgroundColor + ", getLoadingProgressDrawable=" + loadingProgressDrawable
                + ", getMemoryCacheSize=" + memoryCacheSize + ", getDiskCacheSize=" + diskCacheSize + ", isInvertColors=" + invertColors + ", isToGrayscale="
                + toGrayscale + ", getStartZoomScale=" + startZoomScale + ", getMaxZoomScale=" + maxZoomScale + ", shouldZoomOutBounce=" + zoomOutBounce
                + ", isTextSelectionEnabled=" + textSelectionEnabled + ", getAnnotationEditingConfiguration=" + annotationEditingConfiguration
                + ", getAnnotationRenderConfiguration=" + annotationRenderConfiguration + ", getAnnotationToolbarThemeConfiguration=" + annotationToolbarThemeConfiguration
                + ", isLoggingEnabled=" + loggingEnabled + ", isAutosaveEnabled=" + autosaveEnabled + ", getPagePadding=" + pagePadding + "}";
    }

    /**
     * Accepts any PSPDFConfiguration, not only this class, and reads the other object only through
     * its getters, so another subclass holding the same values compares equal from this side.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof PSPDFConfiguration) {
            PSPDFConfiguration that = (PSPDFConfiguration) o;
            // licenseKey and the three enums are dereferenced directly because the constructor
            // guarantees they are non-null, while the boxed drawable and the configuration objects
            // get a null check first. Floats are compared by their bit patterns, so two NaN values
            // are equal while 0.0f and -0.0f are not, which keeps equals consistent with hashCode.
            return licenseKey.equals(that.getLicenseKey())
                    && scrollDirection.equals(that.getScrollDirection())
                    && scrollMode.equals(that.getScrollMode())
                    && fitMode.equals(that.getFitMode())
                    && backgroundColor == that.getBackgroundColor()
                    && (loadingProgressDrawable == null ? that.getLoadingProgressDrawable() == null : loadingProgressDrawable.equals(that.getLoadingProgressDrawable()))
                    && memoryCacheSize == that.getMemoryCacheSize()
                    && diskCacheSize == that.getDiskCacheSize()
                    && invertColors == that.isInvertColors()
                    && toGrayscale == that.isToGrayscale()
                    && Float.floatToIntBits(startZoomScale) == Float.floatToIntBits(that.getStartZoomScale())
                    && Float.floatToIntBits(maxZoomScale) == Float.floatToIntBits(that.getMaxZoomScale())
                    && zoomOutBounce == that.shouldZoomOutBounce()
                    && textSelectionEnabled == that.isTextSelectionEnabled()
                    && (annotationEditingConfiguration == null ? that.getAnnotationEditingConfiguration() == null : annotationEditingConfiguration.equals(that.getAnnotationEditingConfiguration()))
                    && (annotationRenderConfiguration == null ? that.getAnnotationRenderConfiguration() == null : annotationRenderConfiguration.equals(that.getAnnotationRenderConfiguration()))
                    && (annotationToolbarThemeConfiguration == null ? that.getAnnotationToolbarThemeConfiguration() == null : annotationToolbarThemeConfiguration.equals(that.getAnnotationToolbarThemeConfiguration()))
                    && loggingEnabled == that.isLoggingEnabled()
                    && autosaveEnabled == that.isAutosaveEnabled()
                    && pagePadding == that.getPagePadding();
        }
        return false;
    }

    /**
     * Starts at 1, then for each field in declaration order multiplies by 1000003 and XORs in that
     * field's hash, letting int overflow wrap around. For example, after the first step h is 1 *
     * 1000003 = 1000003 before the license key's hash is XORed in, and the next multiplication
     * already overflows for most key hashes.
     */
    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= licenseKey.hashCode();
        h *= 1000003;
        h ^= scrollDirection.hashCode();
        h *= 1000003;
        h ^= scrollMode.hashCode();
        h *= 1000003;
        h ^= fitMode.hashCode();
        h *= 1000003;
        h ^= backgroundColor;
        h *= 1000003;
        h ^= (loadingProgressDrawable == null) ? 0 : loadingProgressDrawable.hashCode();
        h *= 1000003;
        h ^= memoryCacheSize;
        h *= 1000003;
        h ^= diskCacheSize;
        h *= 1000003;
        // Booleans contribute 1231 for true and 1237 for false, the same values Boolean.hashCode
        // uses.
        h ^= invertColors ? 1231 : 1237;
        h *= 1000003;
        h ^= toGrayscale ? 1231 : 1237;
        h *= 1000003;
        // Hashing the float bits matches the floatToIntBits comparison in equals, so equal objects
        // get equal hashes.
        h ^= Float.floatToIntBits(startZoomScale);
        h *= 1000003;
        h ^= Float.floatToIntBits(maxZoomScale);
        h *= 1000003;
        h ^= zoomOutBounce ? 1231 : 1237;
        h *= 1000003;
        h ^= textSelectionEnabled ? 1231 : 1237;
        h *= 1000003;
        // A null optional field contributes 0, mirroring the rule in equals that null only equals
        // null.
        h ^= (annotationEditingConfiguration == null) ? 0 : annotationEditingConfiguration.hashCode();
        h *= 1000003;
        h ^= (annotationRenderConfiguration == null) ? 0 : annotationRenderConfiguration.hashCode();
        h *= 1000003;
        h ^= (annotationToolbarThemeConfiguration == null) ? 0 : annotationToolbarThemeConfiguration.hashCode();
        h *= 1000003;
        h ^= loggingEnabled ? 1231 : 1237;
        h *= 1000003;
        h ^= autosaveEnabled ? 1231 : 1237;
        h *= 1000003;
        h ^= pagePadding;
        return h;
    }

    /**
     * Writes through the getters in the same order the Parcel constructor reads; primitives are
     * boxed into writeValue's Object parameter, and every value, including the enums and
     * annotation configurations, must be a type Parcel.writeValue can marshal or it throws a
     * RuntimeException. A new field has to be added here, in the Parcel constructor, the main
     * constructor, equals, hashCode and toString, at the same position.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeValue(getLicenseKey());
        dest.writeValue(getScrollDirection());
        dest.writeValue(getScrollMode());
        dest.writeValue(getFitMode());
        dest.writeValue(getBackgroundColor());
        dest.writeValue(getLoadingProgressDrawable());
        dest.writeValue(getMemoryCacheSize());
        dest.writeValue(getDiskCacheSize());
        dest.writeValue(isInvertColors());
        dest.writeValue(isToGrayscale());
        dest.writeValue(getStartZoomScale());
        dest.writeValue(getMaxZoomScale());
        dest.writeValue(shouldZoomOutBounce());
        dest.writeValue(isTextSelectionEnabled());
        dest.writeValue(getAnnotationEditingConfiguration());
        dest.writeValue(getAnnotationRenderConfiguration());
        dest.writeValue(getAnnotationToolbarThemeConfiguration());
        dest.writeValue(isLoggingEnabled());
        dest.writeValue(isAutosaveEnabled());
        dest.writeValue(getPagePadding());
    }

    /**
     * Returns 0, declaring no special contents such as file descriptors among the written values.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
