/*
 * Concrete immutable value behind AnnotationToolbarThemeConfiguration: two icon colors and eight
 * tool drawables, fixed at construction. The getters expose the fields. equals and hashCode treat
 * any two configurations with the same ten values as interchangeable. Parceling writes the ten
 * values as boxed ints in field order, and the private Parcel constructor reads them back in the
 * same order through CREATOR.
 */
package com.pspdfkit.configuration.theming;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoParcel_AnnotationToolbarThemeConfiguration extends AnnotationToolbarThemeConfiguration {

    private final int iconsColor;
    private final int activatedIconsColor;
    private final int highlightIcon;
    private final int squigglyIcon;
    private final int strikeOutIcon;
    private final int underlineIcon;
    private final int noteIcon;
    private final int inkIcon;
    private final int freeTextIcon;
    private final int trashIcon;

    /**
     * Takes the two colors first, then the eight tool icons in field order; Builder.build passes
     * its values in exactly this sequence, so reordering parameters here would mislabel icons
     * without a compile error.
     */
    AutoParcel_AnnotationToolbarThemeConfiguration(
            int iconsColor,
            int activatedIconsColor,
            int highlightIcon,
            int squigglyIcon,
            int strikeOutIcon,
            int underlineIcon,
            int noteIcon,
            int inkIcon,
            int freeTextIcon,
            int trashIcon) {
        this.iconsColor = iconsColor;
        this.activatedIconsColor = activatedIconsColor;
        this.highlightIcon = highlightIcon;
        this.squigglyIcon = squigglyIcon;
        this.strikeOutIcon = strikeOutIcon;
        this.underlineIcon = underlineIcon;
        this.noteIcon = noteIcon;
        this.inkIcon = inkIcon;
        this.freeTextIcon = freeTextIcon;
        this.trashIcon = trashIcon;
    }

    @Override
    public int getIconsColor() {
        return iconsColor;
    }

    @Override
    public int getActivatedIconsColor() {
        return activatedIconsColor;
    }

    @Override
    public int getHighlightIcon() {
        return highlightIcon;
    }

    @Override
    public int getSquigglyIcon() {
        return squigglyIcon;
    }

    @Override
    public int getStrikeOutIcon() {
        return strikeOutIcon;
    }

    @Override
    public int getUnderlineIcon() {
        return underlineIcon;
    }

    @Override
    public int getNoteIcon() {
        return noteIcon;
    }

    @Override
    public int getInkIcon() {
        return inkIcon;
    }

    @Override
    public int getFreeTextIcon() {
        return freeTextIcon;
    }

    @Override
    public int getTrashIcon() {
        return trashIcon;
    }

    @Override
    public String toString() {
        // Prints every field as a signed decimal int; a color with its top bit set appears
        // negative.
        return "AnnotationToolbarThemeConfiguration{"
                + "iconsColor=" + iconsColor + ", "
                + "activatedIconsColor=" + activatedIconsColor + ", "
                + "highlightIcon=" + highlightIcon + ", "
                + "squigglyIcon=" + squigglyIcon + ", "
                + "strikeOutIcon=" + strikeOutIcon + ", "
                + "underlineIcon=" + underlineIcon + ", "
                + "noteIcon=" + noteIcon + ", "
                + "inkIcon=" + inkIcon + ", "
                + "freeTextIcon=" + freeTextIcon + ", "
                + "trashIcon=" + trashIcon
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any AnnotationToolbarThemeConfiguration can match, since the comparison goes through the
        // other object's getters; all ten values must be equal, and null ends in false.
        if (o instanceof AnnotationToolbarThemeConfiguration) {
            AnnotationToolbarThemeConfiguration that = (AnnotationToolbarThemeConfiguration) o;
            return (this.iconsColor == that.getIconsColor())
                    && (this.activatedIconsColor == that.getActivatedIconsColor())
                    && (this.highlightIcon == that.getHighlightIcon())
                    && (this.squigglyIcon == that.getSquigglyIcon())
                    && (this.strikeOutIcon == that.getStrikeOutIcon())
                    && (this.underlineIcon == that.getUnderlineIcon())
                    && (this.noteIcon == that.getNoteIcon())
                    && (this.inkIcon == that.getInkIcon())
                    && (this.freeTextIcon == that.getFreeTextIcon())
                    && (this.trashIcon == that.getTrashIcon());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each round multiplies the running value by 1000003, wrapping on overflow, and then XORs
        // in the next field in declaration order. With every field 0, the XORs change nothing, and
        // the result is 1000003 raised to the tenth power modulo 2^32.
        int h = 1;
        h *= 1000003;
        h ^= iconsColor;
        h *= 1000003;
        h ^= activatedIconsColor;
        h *= 1000003;
        h ^= highlightIcon;
        h *= 1000003;
        h ^= squigglyIcon;
        h *= 1000003;
        h ^= strikeOutIcon;
        h *= 1000003;
        h ^= underlineIcon;
        h *= 1000003;
        h ^= noteIcon;
        h *= 1000003;
        h ^= inkIcon;
        h *= 1000003;
        h ^= freeTextIcon;
        h *= 1000003;
        h ^= trashIcon;
        return h;
    }

    /**
     * Must remain public, static and named CREATOR, because Android locates it by that name to
     * rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<AutoParcel_AnnotationToolbarThemeConfiguration> CREATOR
            = new Parcelable.Creator<AutoParcel_AnnotationToolbarThemeConfiguration>() {
        @Override
        public AutoParcel_AnnotationToolbarThemeConfiguration createFromParcel(Parcel in) {
            return new AutoParcel_AnnotationToolbarThemeConfiguration(in);
        }

        @Override
        public AutoParcel_AnnotationToolbarThemeConfiguration[] newArray(int size) {
            return new AutoParcel_AnnotationToolbarThemeConfiguration[size];
        }
    };

    /**
     * Reads ten values back in write order; a missing, null or non-Integer slot makes the cast or
     * unboxing throw, and since every slot is an int, a mismatch in order would not be detected.
     */
    private AutoParcel_AnnotationToolbarThemeConfiguration(Parcel in) {
        this(
                ((Integer) in.readValue(classLoader)).intValue(),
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
        // Each writeValue call boxes the int and tags its type so that readValue can return an
        // Integer.
        dest.writeValue(iconsColor);
        dest.writeValue(activatedIconsColor);
        dest.writeValue(highlightIcon);
        dest.writeValue(squigglyIcon);
        dest.writeValue(strikeOutIcon);
        dest.writeValue(underlineIcon);
        dest.writeValue(noteIcon);
        dest.writeValue(inkIcon);
        dest.writeValue(freeTextIcon);
        dest.writeValue(trashIcon);
    }

    @Override
    public int describeContents() {
        // Zero: the contents include no file descriptors.
        return 0;
    }

    /**
     * Used only by the Parcel constructor, which runs after class initialization, so its
     * declaration after CREATOR does not matter.
     */
    private static final ClassLoader classLoader
            = AutoParcel_AnnotationToolbarThemeConfiguration.class.getClassLoader();

}
