/*
 * Wraps one background color as an immutable, parcelable DocumentThemeConfiguration with
 * value-based equality. The single int is written to the parcel as a boxed value and read back the
 * same way through CREATOR.
 */
package com.pspdfkit.configuration.theming;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoParcel_DocumentThemeConfiguration extends DocumentThemeConfiguration {

    private final int backgroundColor;

    AutoParcel_DocumentThemeConfiguration(
            int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public String toString() {
        return "DocumentThemeConfiguration{"
                + "backgroundColor=" + backgroundColor
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any DocumentThemeConfiguration and compares through its getter, so another
        // subclass with the same color counts as equal; null returns false.
        if (o instanceof DocumentThemeConfiguration) {
            DocumentThemeConfiguration that = (DocumentThemeConfiguration) o;
            return (this.backgroundColor == that.getBackgroundColor());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A single round: 1 times 1000003, then XOR with the color. A background color of 0 leaves
        // 1000003, and a color of 5 gives 1000003 ^ 5 = 1000006.
        int h = 1;
        h *= 1000003;
        h ^= backgroundColor;
        return h;
    }

    /**
     * Android finds this field by name when rebuilding the object from a parcel.
     */
    public static final Parcelable.Creator<AutoParcel_DocumentThemeConfiguration> CREATOR
            = new Parcelable.Creator<AutoParcel_DocumentThemeConfiguration>() {
        @Override
        public AutoParcel_DocumentThemeConfiguration createFromParcel(Parcel in) {
            return new AutoParcel_DocumentThemeConfiguration(in);
        }

        @Override
        public AutoParcel_DocumentThemeConfiguration[] newArray(int size) {
            return new AutoParcel_DocumentThemeConfiguration[size];
        }
    };

    /**
     * Reads the one value that writeToParcel wrote; if that slot holds null or a non-Integer, the
     * cast or unboxing throws.
     */
    private AutoParcel_DocumentThemeConfiguration(Parcel in) {
        this(
                ((Integer) in.readValue(classLoader)).intValue());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(backgroundColor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Needed only while reading a parcel, which happens after class initialization, so it can be
     * declared after CREATOR.
     */
    private static final ClassLoader classLoader
            = AutoParcel_DocumentThemeConfiguration.class.getClassLoader();

}
