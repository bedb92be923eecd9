/*
 * Immutable holder for the thumbnail grid's background colour that can cross a Parcel.
 * writeToParcel writes the single int and CREATOR reads it back to build an equal instance.
 */
package com.pspdfkit.configuration.theming;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable theme values built by ThumbnailGridThemeConfiguration.Builder, which can be sent through a Parcel.
 */
final class AutoParcel_ThumbnailGridThemeConfiguration extends ThumbnailGridThemeConfiguration {

    /**
     * The colour is fixed at construction, so an instance never changes.
     */
    private final int backgroundColor;

    AutoParcel_ThumbnailGridThemeConfiguration(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Android finds the rebuilding factory through a public static field that must be named
     * CREATOR.
     */
    public static final Parcelable.Creator<AutoParcel_ThumbnailGridThemeConfiguration> CREATOR = new Parcelable.Creator<AutoParcel_ThumbnailGridThemeConfiguration>() {
        // The one readInt matches the one writeInt in writeToParcel; a field added later must be
        // written and read in the same position.
        @Override
        public AutoParcel_ThumbnailGridThemeConfiguration createFromParcel(Parcel in) {
            // Read back in the order writeToParcel wrote them.
            return new AutoParcel_ThumbnailGridThemeConfiguration(in.readInt());
        }

        @Override
        public AutoParcel_ThumbnailGridThemeConfiguration[] newArray(int size) {
            return new AutoParcel_ThumbnailGridThemeConfiguration[size];
        }
    };

    /**
     * The flags are ignored, because a single int needs no special handling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(backgroundColor);
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are carried.
        return 0;
    }
}
