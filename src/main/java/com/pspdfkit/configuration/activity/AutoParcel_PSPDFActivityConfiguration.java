/*
 * Holds one immutable snapshot of the activity settings in final fields behind the getters of
 * PSPDFActivityConfiguration, and carries that snapshot across a Parcel. The package-private
 * constructor is the way in: it rejects a null configuration or annotation-type set and stores
 * every other value as given, nulls included. writeToParcel writes the 23 fields with writeValue
 * in one fixed order, and CREATOR rebuilds an instance through the private Parcel constructor,
 * which reads them back in that same order and hands them to the main constructor. equals,
 * hashCode and toString all cover the same 23 fields, so two instances with equal fields compare
 * equal and hash alike.
 */
package com.pspdfkit.configuration.activity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.theming.ActionBarIconsThemeConfiguration;
import com.pspdfkit.configuration.theming.DocumentThemeConfiguration;
import com.pspdfkit.configuration.theming.InlineSearchThemeConfiguration;
import com.pspdfkit.configuration.theming.ModularSearchThemeConfiguration;
import com.pspdfkit.configuration.theming.OutlineThemeConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailBarThemeConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailGridThemeConfiguration;

import java.util.EnumSet;

/**
 * Declared final, so the fields handled by equals, hashCode and the parcel methods are the whole
 * state of any instance.
 */
final class AutoParcel_PSPDFActivityConfiguration extends PSPDFActivityConfiguration {

    /**
     * Android looks up this public static field by name when it unparcels the type; each
     * createFromParcel call builds a new instance starting at the current read position of the
     * given Parcel.
     */
    public static final Parcelable.Creator<AutoParcel_PSPDFActivityConfiguration> CREATOR
            = new Parcelable.Creator<AutoParcel_PSPDFActivityConfiguration>() {
        @Override
        public AutoParcel_PSPDFActivityConfiguration createFromParcel(Parcel in) {
            // Delegates to the private constructor, which consumes 23 values from the parcel in
            // the order writeToParcel wrote them.
            return new AutoParcel_PSPDFActivityConfiguration(in);
        }

        @Override
        public AutoParcel_PSPDFActivityConfiguration[] newArray(int size) {
            // Returns an array of the requested size filled with nulls, as the Parcelable contract
            // expects for typed array reads.
            return new AutoParcel_PSPDFActivityConfiguration[size];
        }
    };

    /**
     * Passed to every readValue call so that class names stored in the parcel, such as those of
     * the configuration and theme objects, are resolved through the loader that loaded this class
     * rather than a default loader.
     */
    private static final ClassLoader CL = AutoParcel_PSPDFActivityConfiguration.class.getClassLoader();

    /**
     * Required; the constructor throws NullPointerException when it is null, and equals and
     * hashCode dereference it without a null check.
     */
    private final PSPDFConfiguration configuration;
    /**
     * Nullable; equals compares it null-safely, hashCode mixes a null in as 0, and toString prints
     * it as null.
     */
    private final String activityClass;
    private final Bundle activityExtras;
    private final String activityTitle;
    /**
     * Stored as given; no range check is made here, so any int round-trips through the parcel
     * unchanged.
     */
    private final int layout;
    private final boolean immersiveMode;
    private final boolean showPageNumberOverlay;
    private final boolean showPageLabels;
    private final boolean thumbnailBarEnabled;
    private final boolean thumbnailGridEnabled;
    private final boolean searchEnabled;
    /**
     * Stored unchecked; any int is accepted and travels through the parcel as a boxed Integer.
     */
    private final int searchType;
    private final boolean annotationListEnabled;
    /**
     * Required like configuration; an empty set is allowed and compares equal only to another
     * empty set.
     */
    private final EnumSet<AnnotationType> listedAnnotationTypes;
    private final boolean outlineEnabled;
    /**
     * Exposed through page() rather than a get-prefixed getter; any int, negative included, is
     * kept as given.
     */
    private final int page;
    /**
     * This and the six theme fields below may be null; a null hashes as 0 and is written to and
     * read back from the parcel as a null value.
     */
    private final ActionBarIconsThemeConfiguration actionBarIconsThemeConfiguration;
    private final InlineSearchThemeConfiguration inlineSearchThemeConfiguration;
    private final ModularSearchThemeConfiguration modularSearchThemeConfiguration;
    private final OutlineThemeConfiguration outlineThemeConfiguration;
    private final ThumbnailBarThemeConfiguration thumbnailBarThemeConfiguration;
    private final ThumbnailGridThemeConfiguration thumbnailGridThemeConfiguration;
    private final DocumentThemeConfiguration documentThemeConfiguration;

    /**
     * Checks only two arguments and assigns everything else as passed, without copying, so a
     * caller that later mutates the Bundle or EnumSet it passed in also changes what this instance
     * reports and its hash code.
     */
    AutoParcel_PSPDFActivityConfiguration(
            PSPDFConfiguration configuration,
            String activityClass,
            Bundle activityExtras,
            String activityTitle,
            int layout,
            boolean immersiveMode,
            boolean showPageNumberOverlay,
            boolean showPageLabels,
            boolean thumbnailBarEnabled,
            boolean thumbnailGridEnabled,
            boolean searchEnabled,
            int searchType,
            boolean annotationListEnabled,
            EnumSet<AnnotationType> listedAnnotationTypes,
            boolean outlineEnabled,
            int page,
            ActionBarIconsThemeConfiguration actionBarIconsThemeConfiguration,
            InlineSearchThemeConfiguration inlineSearchThemeConfiguration,
            ModularSearchThemeConfiguration modularSearchThemeConfiguration,
            OutlineThemeConfiguration outlineThemeConfiguration,
            ThumbnailBarThemeConfiguration thumbnailBarThemeConfiguration,
            ThumbnailGridThemeConfiguration thumbnailGridThemeConfiguration,
            DocumentThemeConfiguration documentThemeConfiguration) {
        // Fails before any field is assigned; because unparceling also goes through this
        // constructor, a parcel that carries a null here throws at this point too.
        if (configuration == null) {
            throw new NullPointerException("Null getConfiguration");
        }
        this.configuration = configuration;
        this.activityClass = activityClass;
        this.activityExtras = activityExtras;
        this.activityTitle = activityTitle;
        this.layout = layout;
        this.immersiveMode = immersiveMode;
        this.showPageNumberOverlay = showPageNumberOverlay;
        this.showPageLabels = showPageLabels;
        this.thumbnailBarEnabled = thumbnailBarEnabled;
        this.thumbnailGridEnabled = thumbnailGridEnabled;
        this.searchEnabled = searchEnabled;
        this.searchType = searchType;
        this.annotationListEnabled = annotationListEnabled;
        // Checked after the earlier fields are set, which is harmless because a throw abandons the
        // half-built object before any caller can see it.
        if (listedAnnotationTypes == null) {
            throw new NullPointerException("Null getListedAnnotationTypes");
        }
        this.listedAnnotationTypes = listedAnnotationTypes;
        this.outlineEnabled = outlineEnabled;
        this.page = page;
        this.actionBarIconsThemeConfiguration = actionBarIconsThemeConfiguration;
        this.inlineSearchThemeConfiguration = inlineSearchThemeConfiguration;
        this.modularSearchThemeConfiguration = modularSearchThemeConfiguration;
        this.outlineThemeConfiguration = outlineThemeConfiguration;
        this.thumbnailBarThemeConfiguration = thumbnailBarThemeConfiguration;
        this.thumbnailGridThemeConfiguration = thumbnailGridThemeConfiguration;
        this.documentThemeConfiguration = documentThemeConfiguration;
    }

    @Override
    public PSPDFConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public String getActivityClass() {
        return activityClass;
    }

    @Override
    public Bundle getActivityExtras() {
        return activityExtras;
    }

    @Override
    public String getActivityTitle() {
        return activityTitle;
    }

    @Override
    public int getLayout() {
        return layout;
    }

    @Override
    public boolean isImmersiveMode() {
        return immersiveMode;
    }

    @Override
    public boolean isShowPageNumberOverlay() {
        return showPageNumberOverlay;
    }

    @Override
    public boolean isShowPageLabels() {
        return showPageLabels;
    }

    @Override
    public boolean isThumbnailBarEnabled() {
        return thumbnailBarEnabled;
    }

    @Override
    public boolean isThumbnailGridEnabled() {
        return thumbnailGridEnabled;
    }

    @Override
    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    @Override
    public int getSearchType() {
        return searchType;
    }

    @Override
    public boolean isAnnotationListEnabled() {
        return annotationListEnabled;
    }

    /**
     * Returns the stored set itself, so changes made through the result reach this instance, its
     * equality and its hash code.
     */
    @Override
    public EnumSet<AnnotationType> getListedAnnotationTypes() {
        return listedAnnotationTypes;
    }

    @Override
    public boolean isOutlineEnabled() {
        return outlineEnabled;
    }

    @Override
    public int page() {
        return page;
    }

    @Override
    public ActionBarIconsThemeConfiguration getActionBarIconsThemeConfiguration() {
        return actionBarIconsThemeConfiguration;
    }

    @Override
    public InlineSearchThemeConfiguration getInlineSearchThemeConfiguration() {
        return inlineSearchThemeConfiguration;
    }

    @Override
    public ModularSearchThemeConfiguration getModularSearchThemeConfiguration() {
        return modularSearchThemeConfiguration;
    }

    @Override
    public OutlineThemeConfiguration getOutlineThemeConfiguration() {
        return outlineThemeConfiguration;
    }

    @Override
    public ThumbnailBarThemeConfiguration getThumbnailBarThemeConfiguration() {
        return thumbnailBarThemeConfiguration;
    }

    @Override
    public ThumbnailGridThemeConfiguration getThumbnailGridThemeConfiguration() {
        return thumbnailGridThemeConfiguration;
    }

    @Override
    public DocumentThemeConfiguration getDocumentThemeConfiguration() {
        return documentThemeConfiguration;
    }

    @Override
    public String toString() {
        // Labels each value with its getter name rather than its field name; string concatenation
        // prints null references as the text null instead of throwing.
        return "PSPDFActivityConfiguration{"
                + "getConfiguration=" + configuration + ", "
                + "getActivityClass=" + activityClass + ", "
                + "getActivityExtras=" + activityExtras + ", "
                + "getActivityTitle=" + activityTitle + ", "
                + "getLayout=" + layout + ", "
                + "isImmersiveMode=" + immersiveMode + ", "
                + "isShowPageNumberOverlay=" + showPageNumberOverlay + ", "
                + "isShowPageLabels=" + showPageLabels + ", "
                + "isThumbnailBarEnabled=" + thumbnailBarEnabled + ", "
                + "isThumbnailGridEnabled=" + thumbnailGridEnabled + ", "
                + "isSearchEnabled=" + searchEnabled + ", "
                + "getSearchType=" + searchType + ", "
                + "isAnnotationListEnabled=" + annotationListEnabled + ", "
                + "getListedAnnotationTypes=" + listedAnnotationTypes + ", "
                + "isOutlineEnabled=" + outlineEnabled + ", "
                + "page=" + page + ", "
                + "getActionBarIconsThemeConfiguration=" + actionBarIconsThemeConfiguration + ", "
                + "getInlineSearchThemeConfiguration=" + inlineSearchThemeConfiguration + ", "
                + "getModularSearchThemeConfiguration=" + modularSearchThemeConfiguration + ", "
                + "getOutlineThemeConfiguration=" + outlineThemeConfiguration + ", "
                + "getThumbnailBarThemeConfiguration=" + thumbnailBarThemeConfiguration + ", "
                + "getThumbnailGridThemeConfiguration=" + thumbnailGridThemeConfiguration + ", "
                + "getDocumentThemeConfiguration=" + documentThemeConfiguration
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        // Identity shortcut that keeps equals reflexive without walking all 23 fields.
        if (o == this) {
            return true;
        }
        // Accepts any PSPDFActivityConfiguration, not only this class, and reads the other side
        // only through its getters, so another implementation holding the same values compares
        // equal; a null argument fails instanceof and returns false.
        if (o instanceof PSPDFActivityConfiguration) {
            PSPDFActivityConfiguration that = (PSPDFActivityConfiguration) o;
            // Fields are compared in declaration order and && stops at the first mismatch; the two
            // required fields call equals directly, every nullable reference is equal only when
            // both sides are null or equals holds, and primitives compare with ==.
            return (this.configuration.equals(that.getConfiguration()))
                    && ((this.activityClass == null) ? (that.getActivityClass() == null) : this.activityClass.equals(that.getActivityClass()))
                    && ((this.activityExtras == null) ? (that.getActivityExtras() == null) : this.activityExtras.equals(that.getActivityExtras()))
                    && ((this.activityTitle == null) ? (that.getActivityTitle() == null) : this.activityTitle.equals(that.getActivityTitle()))
                    && (this.layout == that.getLayout())
                    && (this.immersiveMode == that.isImmersiveMode())
                    && (this.showPageNumberOverlay == that.isShowPageNumberOverlay())
                    && (this.showPageLabels == that.isShowPageLabels())
                    && (this.thumbnailBarEnabled == that.isThumbnailBarEnabled())
                    && (this.thumbnailGridEnabled == that.isThumbnailGridEnabled())
                    && (this.searchEnabled == that.isSearchEnabled())
                    && (this.searchType == that.getSearchType())
                    && (this.annotationListEnabled == that.isAnnotationListEnabled())
                    && (this.listedAnnotationTypes.equals(that.getListedAnnotationTypes()))
                    && (this.outlineEnabled == that.isOutlineEnabled())
                    && (this.page == that.page())
                    && ((this.actionBarIconsThemeConfiguration == null) ? (that.getActionBarIconsThemeConfiguration() == null) : this.actionBarIconsThemeConfiguration.equals(that.getActionBarIconsThemeConfiguration()))
                    && ((this.inlineSearchThemeConfiguration == null) ? (that.getInlineSearchThemeConfiguration() == null) : this.inlineSearchThemeConfiguration.equals(that.getInlineSearchThemeConfiguration()))
                    && ((this.modularSearchThemeConfiguration == null) ? (that.getModularSearchThemeConfiguration() == null) : this.modularSearchThemeConfiguration.equals(that.getModularSearchThemeConfiguration()))
                    && ((this.outlineThemeConfiguration == null) ? (that.getOutlineThemeConfiguration() == null) : this.outlineThemeConfiguration.equals(that.getOutlineThemeConfiguration()))
                    && ((this.thumbnailBarThemeConfiguration == null) ? (that.getThumbnailBarThemeConfiguration() == null) : this.thumbnailBarThemeConfiguration.equals(that.getThumbnailBarThemeConfiguration()))
                    && ((this.thumbnailGridThemeConfiguration == null) ? (that.getThumbnailGridThemeConfiguration() == null) : this.thumbnailGridThemeConfiguration.equals(that.getThumbnailGridThemeConfiguration()))
                    && ((this.documentThemeConfiguration == null) ? (that.getDocumentThemeConfiguration() == null) : this.documentThemeConfiguration.equals(that.getDocumentThemeConfiguration()));
        }
        return false;
    }

    /**
     * Folds the fields in the same order as equals: each step multiplies the running value by
     * 1000003 and then XORs in the next field's hash, so field order affects the result and int
     * overflow wraps silently.
     */
    @Override
    public int hashCode() {
        // Starting from 1, the first multiply gives 1000003, which is then XORed with the
        // configuration hash; a configuration hash of 0 would leave 1000003 unchanged.
        int h = 1;
        h *= 1000003;
        h ^= this.configuration.hashCode();
        h *= 1000003;
        // A null reference contributes 0, the same as a value whose hash is 0; equals still tells
        // the two apart, only the hash collides.
        h ^= (this.activityClass == null) ? 0 : this.activityClass.hashCode();
        h *= 1000003;
        h ^= (this.activityExtras == null) ? 0 : this.activityExtras.hashCode();
        h *= 1000003;
        h ^= (this.activityTitle == null) ? 0 : this.activityTitle.hashCode();
        h *= 1000003;
        // Int fields are mixed in as their raw value, which is exactly what Integer.hashCode
        // returns.
        h ^= this.layout;
        h *= 1000003;
        // Booleans contribute 1231 for true and 1237 for false, the values Boolean.hashCode uses;
        // for an accumulator of 1000003, true gives 1000003 ^ 1231 = 1001100.
        h ^= this.immersiveMode ? 1231 : 1237;
        h *= 1000003;
        h ^= this.showPageNumberOverlay ? 1231 : 1237;
        h *= 1000003;
        h ^= this.showPageLabels ? 1231 : 1237;
        h *= 1000003;
        h ^= this.thumbnailBarEnabled ? 1231 : 1237;
        h *= 1000003;
        h ^= this.thumbnailGridEnabled ? 1231 : 1237;
        h *= 1000003;
        h ^= this.searchEnabled ? 1231 : 1237;
        h *= 1000003;
        h ^= this.searchType;
        h *= 1000003;
        h ^= this.annotationListEnabled ? 1231 : 1237;
        h *= 1000003;
        // Uses the set's own hash, which for any Set is the sum of its element hashes, so an empty
        // set contributes 0.
        h ^= this.listedAnnotationTypes.hashCode();
        h *= 1000003;
        h ^= this.outlineEnabled ? 1231 : 1237;
        h *= 1000003;
        h ^= this.page;
        h *= 1000003;
        h ^= (this.actionBarIconsThemeConfiguration == null) ? 0 : this.actionBarIconsThemeConfiguration.hashCode();
        h *= 1000003;
        h ^= (this.inlineSearchThemeConfiguration == null) ? 0 : this.inlineSearchThemeConfiguration.hashCode();
        h *= 1000003;
        h ^= (this.modularSearchThemeConfiguration == null) ? 0 : this.modularSearchThemeConfiguration.hashCode();
        h *= 1000003;
        h ^= (this.outlineThemeConfiguration == null) ? 0 : this.outlineThemeConfiguration.hashCode();
        h *= 1000003;
        h ^= (this.thumbnailBarThemeConfiguration == null) ? 0 : this.thumbnailBarThemeConfiguration.hashCode();
        h *= 1000003;
        h ^= (this.thumbnailGridThemeConfiguration == null) ? 0 : this.thumbnailGridThemeConfiguration.hashCode();
        h *= 1000003;
        h ^= (this.documentThemeConfiguration == null) ? 0 : this.documentThemeConfiguration.hashCode();
        // Equal instances of this class hash alike because the same fields feed both methods;
        // another PSPDFActivityConfiguration that equals one of these keeps the hash contract only
        // if it uses this same formula.
        return h;
    }

    /**
     * Returns 0, declaring no special objects such as file descriptors in the flattened form.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every field, primitive or not, goes through writeValue, which writes a type tag before the
     * value and boxes primitives, so int and boolean fields come back as Integer and Boolean
     * objects. This order is the wire format: the Parcel constructor reads positionally, so
     * adding, removing or reordering a field means changing both methods the same way. The flags
     * argument is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue picks its encoding from the runtime type of each object, for example the
        // Parcelable path, and throws when it meets a type it cannot marshal.
        dest.writeValue(this.configuration);
        dest.writeValue(this.activityClass);
        dest.writeValue(this.activityExtras);
        dest.writeValue(this.activityTitle);
        dest.writeValue(this.layout);
        dest.writeValue(this.immersiveMode);
        dest.writeValue(this.showPageNumberOverlay);
        dest.writeValue(this.showPageLabels);
        dest.writeValue(this.thumbnailBarEnabled);
        dest.writeValue(this.thumbnailGridEnabled);
        dest.writeValue(this.searchEnabled);
        dest.writeValue(this.searchType);
        dest.writeValue(this.annotationListEnabled);
        // The set is neither a List, a Map nor Parcelable, so writeValue stores it through Java
        // serialization, and the reader receives a new set object rather than this one.
        dest.writeValue(this.listedAnnotationTypes);
        dest.writeValue(this.outlineEnabled);
        dest.writeValue(this.page);
        dest.writeValue(this.actionBarIconsThemeConfiguration);
        dest.writeValue(this.inlineSearchThemeConfiguration);
        dest.writeValue(this.modularSearchThemeConfiguration);
        dest.writeValue(this.outlineThemeConfiguration);
        dest.writeValue(this.thumbnailBarThemeConfiguration);
        dest.writeValue(this.thumbnailGridThemeConfiguration);
        dest.writeValue(this.documentThemeConfiguration);
    }

    /**
     * Reads the 23 values in sequence with the same class loader and casts each to its parameter
     * type; the int and boolean casts unbox the Integer and Boolean objects that writeValue
     * produced. Since it delegates to the main constructor, both null checks run again on the
     * incoming data.
     */
    private AutoParcel_PSPDFActivityConfiguration(Parcel in) {
        // The argument order must mirror writeToParcel exactly; reading one value out of place
        // would, for example, push the Bundle into the String cast and throw ClassCastException.
        this(
                (PSPDFConfiguration) in.readValue(CL),
                (String) in.readValue(CL),
                (Bundle) in.readValue(CL),
                (String) in.readValue(CL),
                (int) in.readValue(CL),
                (boolean) in.readValue(CL),
                (boolean) in.readValue(CL),
                (boolean) in.readValue(CL),
                (boolean) in.readValue(CL),
                (boolean) in.readValue(CL),
                (boolean) in.readValue(CL),
                (int) in.readValue(CL),
                (boolean) in.readValue(CL),
                (EnumSet<AnnotationType>) in.readValue(CL),
                (boolean) in.readValue(CL),
                (int) in.readValue(CL),
                (ActionBarIconsThemeConfiguration) in.readValue(CL),
                (InlineSearchThemeConfiguration) in.readValue(CL),
                (ModularSearchThemeConfiguration) in.readValue(CL),
                (OutlineThemeConfiguration) in.readValue(CL),
                (ThumbnailBarThemeConfiguration) in.readValue(CL),
                (ThumbnailGridThemeConfiguration) in.readValue(CL),
                (DocumentThemeConfiguration) in.readValue(CL)
        );
    }

}
