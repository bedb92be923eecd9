/*
 * Immutable holder of three outline theme ints (background colour, list selector, default text
 * colour) that can be written into an Android Parcel. writeToParcel and CREATOR both use the
 * constructor's parameter order, so all three must change together if a field is added.
 */
package com.pspdfkit.configuration.theming;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable theme values built by OutlineThemeConfiguration.Builder, which can be sent through a Parcel.
 */
final class AutoParcel_OutlineThemeConfiguration extends OutlineThemeConfiguration {

    /**
     * Final fields, so an instance is fixed once constructed.
     */
    private final int backgroundColor;
    private final int listSelector;
    private final int defaultTextColor;

    AutoParcel_OutlineThemeConfiguration(int backgroundColor, int listSelector, int defaultTextColor) {
        this.backgroundColor = backgroundColor;
        this.listSelector = listSelector;
        this.defaultTextColor = defaultTextColor;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public int getListSelector() {
        return listSelector;
    }

    @Override
    public int getDefaultTextColor() {
        return defaultTextColor;
    }

    public static final Parcelable.Creator<AutoParcel_OutlineThemeConfiguration> CREATOR = new Parcelable.Creator<AutoParcel_OutlineThemeConfiguration>() {
        // Arguments are evaluated left to right, so the three reads fill backgroundColor,
        // listSelector and defaultTextColor in turn.
        @Override
        public AutoParcel_OutlineThemeConfiguration createFromParcel(Parcel in) {
            // Read back in the order writeToParcel wrote them.
            return new AutoParcel_OutlineThemeConfiguration(in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public AutoParcel_OutlineThemeConfiguration[] newArray(int size) {
            return new AutoParcel_OutlineThemeConfiguration[size];
        }
    };

    /**
     * The same order as the constructor and the reader; writing listSelector first would swap it
     * with backgroundColor when read back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(backgroundColor);
        dest.writeInt(listSelector);
        dest.writeInt(defaultTextColor);
    }

    /**
     * Zero, because only plain ints are written and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
