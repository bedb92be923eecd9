/*
 * Concrete immutable value behind ActionBarIconsThemeConfiguration, holding the nine colors and
 * icon ids that the Builder gathered. The getters return the stored fields, and equals and
 * hashCode compare and hash all nine. writeToParcel, together with the Parcel constructor reached
 * through CREATOR, moves the object across a Parcel. The parcel layout is purely positional: nine
 * boxed ints in field declaration order, written and read in the same sequence.
 */
package com.pspdfkit.configuration.theming;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoParcel_ActionBarIconsThemeConfiguration extends ActionBarIconsThemeConfiguration {

    private final int iconsColor;
    private final int iconsColorActivated;
    private final int outlineIcon;
    private final int searchIcon;
    private final int thumbnailGridIcon;
    private final int searchIconActivated;
    private final int outlineIconActivated;
    private final int thumbnailGridIconActivated;
    private final int editAnnotationsIcon;

    /**
     * The parameter order interleaves normal and activated values, with the activated search icon
     * coming before the activated outline icon; Builder.build relies on exactly this order.
     */
    AutoParcel_ActionBarIconsThemeConfiguration(
            int iconsColor,
            int iconsColorActivated,
            int outlineIcon,
            int searchIcon,
            int thumbnailGridIcon,
            int searchIconActivated,
            int outlineIconActivated,
            int thumbnailGridIconActivated,
            int editAnnotationsIcon) {
        this.iconsColor = iconsColor;
        this.iconsColorActivated = iconsColorActivated;
        this.outlineIcon = outlineIcon;
        this.searchIcon = searchIcon;
        this.thumbnailGridIcon = thumbnailGridIcon;
        this.searchIconActivated = searchIconActivated;
        this.outlineIconActivated = outlineIconActivated;
        this.thumbnailGridIconActivated = thumbnailGridIconActivated;
        this.editAnnotationsIcon = editAnnotationsIcon;
    }

    @Override
    public int getIconsColor() {
        return iconsColor;
    }

    @Override
    public int getIconsColorActivated() {
        return iconsColorActivated;
    }

    @Override
    public int getOutlineIcon() {
        return outlineIcon;
    }

    @Override
    public int getSearchIcon() {
        return searchIcon;
    }

    @Override
    public int getThumbnailGridIcon() {
        return thumbnailGridIcon;
    }

    @Override
    public int getSearchIconActivated() {
        return searchIconActivated;
    }

    @Override
    public int getOutlineIconActivated() {
        return outlineIconActivated;
    }

    @Override
    public int getThumbnailGridIconActivated() {
        return thumbnailGridIconActivated;
    }

    @Override
    public int getEditAnnotationsIcon() {
        return editAnnotationsIcon;
    }

    /**
     * Lists all nine fields as signed decimal ints, so a color with its top bit set prints as a
     * negative number.
     */
    @Override
    public String toString() {
        return "ActionBarIconsThemeConfiguration{"
                + "iconsColor=" + iconsColor + ", "
                + "iconsColorActivated=" + iconsColorActivated + ", "
                + "outlineIcon=" + outlineIcon + ", "
                + "searchIcon=" + searchIcon + ", "
                + "thumbnailGridIcon=" + thumbnailGridIcon + ", "
                + "searchIconActivated=" + searchIconActivated + ", "
                + "outlineIconActivated=" + outlineIconActivated + ", "
                + "thumbnailGridIconActivated=" + thumbnailGridIconActivated + ", "
                + "editAnnotationsIcon=" + editAnnotationsIcon
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Matches any ActionBarIconsThemeConfiguration, including other subclasses, and reads the
        // other side through its getters; all nine values must be equal, and null fails instanceof
        // and ends in false.
        if (o instanceof ActionBarIconsThemeConfiguration) {
            ActionBarIconsThemeConfiguration that = (ActionBarIconsThemeConfiguration) o;
            return (this.iconsColor == that.getIconsColor())
                    && (this.iconsColorActivated == that.getIconsColorActivated())
                    && (this.outlineIcon == that.getOutlineIcon())
                    && (this.searchIcon == that.getSearchIcon())
                    && (this.thumbnailGridIcon == that.getThumbnailGridIcon())
                    && (this.searchIconActivated == that.getSearchIconActivated())
                    && (this.outlineIconActivated == that.getOutlineIconActivated())
                    && (this.thumbnailGridIconActivated == that.getThumbnailGridIconActivated())
                    && (this.editAnnotationsIcon == that.getEditAnnotationsIcon());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For each field in declaration order, the running value is multiplied by 1000003 and the
        // field is XORed in, with int overflow wrapping. In the first round, h = 1 becomes
        // 1000003, and XOR with an iconsColor of 5 gives 1000006; each later round repeats this
        // with the next field.
        int h = 1;
        h *= 1000003;
        h ^= iconsColor;
        h *= 1000003;
        h ^= iconsColorActivated;
        h *= 1000003;
        h ^= outlineIcon;
        h *= 1000003;
        h ^= searchIcon;
        h *= 1000003;
        h ^= thumbnailGridIcon;
        h *= 1000003;
        h ^= searchIconActivated;
        h *= 1000003;
        h ^= outlineIconActivated;
        h *= 1000003;
        h ^= thumbnailGridIconActivated;
        h *= 1000003;
        h ^= editAnnotationsIcon;
        return h;
    }

    /**
     * Android looks this field up by name during unparceling, so its name and its public static
     * modifiers must stay as they are.
     */
    public static final Parcelable.Creator<AutoParcel_ActionBarIconsThemeConfiguration> CREATOR
            = new Parcelable.Creator<AutoParcel_ActionBarIconsThemeConfiguration>() {
        @Override
        public AutoParcel_ActionBarIconsThemeConfiguration createFromParcel(Parcel in) {
            return new AutoParcel_ActionBarIconsThemeConfiguration(in);
        }

        @Override
        public AutoParcel_ActionBarIconsThemeConfiguration[] newArray(int size) {
            return new AutoParcel_ActionBarIconsThemeConfiguration[size];
        }
    };

    /**
     * Makes nine readValue calls in the same order as writeToParcel; each result is cast to
     * Integer and unboxed, so a null or another type in any slot throws, while a reordering on
     * either side would silently swap values because every slot is an int.
     */
    private AutoParcel_ActionBarIconsThemeConfiguration(Parcel in) {
        this(
                ((Integer) in.readValue(classLoader)).intValue(),
                ((Integer) in.readValue(classLoader)).intValue(),
                ((Integer) in.readValue(classLoader)).intValue(),
                ((Integer) in.readValue(classLoader)).intValue(),
                ((Integer) in.readValue(classLoader)).intValue(),
                ((Integer) in.readValue(classLoader)).intValue(),
                ((Integer) in.readValue(classLoader)).intValue(),
                ((Integer) in.readValue(classLoader)).intValue(),
                ((Integer) in.readValue(classLoader)).intValue());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue boxes each int and writes a type tag with it, which readValue needs in order
        // to return an Integer.
        dest.writeValue(iconsColor);
        dest.writeValue(iconsColorActivated);
        dest.writeValue(outlineIcon);
        dest.writeValue(searchIcon);
        dest.writeValue(thumbnailGridIcon);
        dest.writeValue(searchIconActivated);
        dest.writeValue(outlineIconActivated);
        dest.writeValue(thumbnailGridIconActivated);
        dest.writeValue(editAnnotationsIcon);
    }

    @Override
    public int describeContents() {
        // Zero signals that the parcel contents hold no file descriptors.
        return 0;
    }

    /**
     * Read only when unparceling, after class initialization has finished, so its position after
     * CREATOR does not affect reading.
     */
    private static final ClassLoader classLoader
            = AutoParcel_ActionBarIconsThemeConfiguration.class.getClassLoader();

}
