/*
 * Immutable holder for four thumbnail bar theme values (background colour, thumbnail width and
 * height, thumbnail border colour) that can cross a Parcel. The getters return what the
 * constructor stored. writeToParcel writes the four ints in a fixed order, and CREATOR rebuilds an
 * instance by reading them back in that same order, so the two must be changed together.
 */
package com.pspdfkit.configuration.theming;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable theme values built by ThumbnailBarThemeConfiguration.Builder, which can be sent through a Parcel.
 */
final class AutoParcel_ThumbnailBarThemeConfiguration extends ThumbnailBarThemeConfiguration {

    /**
     * All four values are plain ints and are fixed at construction, so an instance never changes
     * after it is built.
     */
    private final int backgroundColor;
    private final int thumbnailWidth;
    private final int thumbnailHeight;
    private final int thumbnailBorderColor;

    /**
     * The argument order here is the order writeToParcel writes the fields and the order
     * createFromParcel reads them; reordering one without the others swaps values silently.
     */
    AutoParcel_ThumbnailBarThemeConfiguration(int backgroundColor, int thumbnailWidth, int thumbnailHeight, int thumbnailBorderColor) {
        this.backgroundColor = backgroundColor;
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
        this.thumbnailBorderColor = thumbnailBorderColor;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    @Override
    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    @Override
    public int getThumbnailBorderColor() {
        return thumbnailBorderColor;
    }

    /**
     * Android finds the rebuilding factory through a public static field that must be named
     * CREATOR.
     */
    public static final Parcelable.Creator<AutoParcel_ThumbnailBarThemeConfiguration> CREATOR = new Parcelable.Creator<AutoParcel_ThumbnailBarThemeConfiguration>() {
        // Java evaluates the four readInt arguments left to right, so they land as
        // backgroundColor, thumbnailWidth, thumbnailHeight, thumbnailBorderColor; writing 1, 2, 3,
        // 4 reads back into those fields in that order.
        @Override
        public AutoParcel_ThumbnailBarThemeConfiguration createFromParcel(Parcel in) {
            // Read back in the order writeToParcel wrote them.
            return new AutoParcel_ThumbnailBarThemeConfiguration(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public AutoParcel_ThumbnailBarThemeConfiguration[] newArray(int size) {
            return new AutoParcel_ThumbnailBarThemeConfiguration[size];
        }
    };

    /**
     * The flags are not used, because the four ints need no special handling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(backgroundColor);
        dest.writeInt(thumbnailWidth);
        dest.writeInt(thumbnailHeight);
        dest.writeInt(thumbnailBorderColor);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }
}
