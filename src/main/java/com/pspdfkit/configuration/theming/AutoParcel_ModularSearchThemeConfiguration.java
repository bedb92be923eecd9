/*
 * Immutable holder of the modular search theme, with fourteen int values set once by the
 * package-private constructor and returned by the overriding getters. It goes through an Android
 * Parcel by writing each field as an int in one fixed order, and CREATOR reads them back in that
 * same order. The constructor's parameter order, the write order and the read order must therefore
 * stay aligned. Adding or moving a field means changing all three together, or values land in the
 * wrong getters on the receiving side.
 */
package com.pspdfkit.configuration.theming;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable theme values built by ModularSearchThemeConfiguration.Builder, which can be sent through a Parcel.
 */
final class AutoParcel_ModularSearchThemeConfiguration extends ModularSearchThemeConfiguration {

    /**
     * Every field is final, so an instance never changes after construction.
     */
    private final int backgroundColor;
    private final int inputFieldTextColor;
    private final int inputFieldHintColor;
    private final int inputFieldBackgroundColor;
    private final int separatorColor;
    private final int listItemBackgroundColor;
    private final int listItemTitleColor;
    private final int listItemSubtitleColor;
    private final int listSelector;
    private final int highlightBackgroundColor;
    private final int highlightTextColor;
    private final int highlightBorderColor;
    private final int startSearchChars;
    private final int snippetLength;

    /**
     * Package-private, so only code in the theming package creates instances. The parameter order
     * here is the order the parcel uses.
     */
    AutoParcel_ModularSearchThemeConfiguration(int backgroundColor, int inputFieldTextColor, int inputFieldHintColor, int inputFieldBackgroundColor, int separatorColor, int listItemBackgroundColor, int listItemTitleColor, int listItemSubtitleColor, int listSelector, int highlightBackgroundColor, int highlightTextColor, int highlightBorderColor, int startSearchChars, int snippetLength) {
        this.backgroundColor = backgroundColor;
        this.inputFieldTextColor = inputFieldTextColor;
        this.inputFieldHintColor = inputFieldHintColor;
        this.inputFieldBackgroundColor = inputFieldBackgroundColor;
        this.separatorColor = separatorColor;
        this.listItemBackgroundColor = listItemBackgroundColor;
        this.listItemTitleColor = listItemTitleColor;
        this.listItemSubtitleColor = listItemSubtitleColor;
        this.listSelector = listSelector;
        this.highlightBackgroundColor = highlightBackgroundColor;
        this.highlightTextColor = highlightTextColor;
        this.highlightBorderColor = highlightBorderColor;
        this.startSearchChars = startSearchChars;
        this.snippetLength = snippetLength;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public int getInputFieldTextColor() {
        return inputFieldTextColor;
    }

    @Override
    public int getInputFieldHintColor() {
        return inputFieldHintColor;
    }

    @Override
    public int getInputFieldBackgroundColor() {
        return inputFieldBackgroundColor;
    }

    @Override
    public int getSeparatorColor() {
        return separatorColor;
    }

    @Override
    public int getListItemBackgroundColor() {
        return listItemBackgroundColor;
    }

    @Override
    public int getListItemTitleColor() {
        return listItemTitleColor;
    }

    @Override
    public int getListItemSubtitleColor() {
        return listItemSubtitleColor;
    }

    @Override
    public int getListSelector() {
        return listSelector;
    }

    @Override
    public int getHighlightBackgroundColor() {
        return highlightBackgroundColor;
    }

    @Override
    public int getHighlightTextColor() {
        return highlightTextColor;
    }

    @Override
    public int getHighlightBorderColor() {
        return highlightBorderColor;
    }

    @Override
    public int getStartSearchChars() {
        return startSearchChars;
    }

    @Override
    public int getSnippetLength() {
        return snippetLength;
    }

    /**
     * Android looks up this public static CREATOR field by name when recreating the class from a
     * Parcel, so its name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<AutoParcel_ModularSearchThemeConfiguration> CREATOR = new Parcelable.Creator<AutoParcel_ModularSearchThemeConfiguration>() {
        // Java evaluates arguments left to right, so the n-th readInt fills the n-th constructor
        // parameter. For example, the thirteenth read becomes startSearchChars and the fourteenth
        // becomes snippetLength.
        @Override
        public AutoParcel_ModularSearchThemeConfiguration createFromParcel(Parcel in) {
            // Read back in the order writeToParcel wrote them.
            return new AutoParcel_ModularSearchThemeConfiguration(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        // Used when a Parcel holds an array of these objects; the new array's slots start as null.
        @Override
        public AutoParcel_ModularSearchThemeConfiguration[] newArray(int size) {
            return new AutoParcel_ModularSearchThemeConfiguration[size];
        }
    };

    /**
     * Writes in constructor order, and the flags are not used since every value is a plain int.
     * Swapping startSearchChars and snippetLength here without changing the reader would swap them
     * on the receiving side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(backgroundColor);
        dest.writeInt(inputFieldTextColor);
        dest.writeInt(inputFieldHintColor);
        dest.writeInt(inputFieldBackgroundColor);
        dest.writeInt(separatorColor);
        dest.writeInt(listItemBackgroundColor);
        dest.writeInt(listItemTitleColor);
        dest.writeInt(listItemSubtitleColor);
        dest.writeInt(listSelector);
        dest.writeInt(highlightBackgroundColor);
        dest.writeInt(highlightTextColor);
        dest.writeInt(highlightBorderColor);
        dest.writeInt(startSearchChars);
        dest.writeInt(snippetLength);
    }

    /**
     * Zero, because none of the written values is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
