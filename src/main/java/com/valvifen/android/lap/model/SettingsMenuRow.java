/*
 * Holds the display and click settings of one settings menu row as public mutable fields with no
 * logic. Fields are grouped under the section, action and info headings below.
 */
package com.valvifen.android.lap.model;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class SettingsMenuRow {

    // Common
    public int mItemViewType;

    // Section
    public int mSectionTextColor;
    public float mSectionTextSize;

    // Action
    public static final int ACTION_CHECK_FOR_UPDATE = 0;
    public static final int ACTION_BROADCAST_INTENT = 1;
    public int mClickAction;
    public String mIntentAction;
    public String mMenuItemTitle;
    public Typeface mMenuItemTitleTypeface;
    public float mMenuItemTextSize;
    public Drawable mMenuItemIconDrawable;
    public int mMenuItemTextColorNormal;
    public int mMenuItemTextColorSelected;

    // Info
    public Drawable mInfoImageDrawable;
    public String mInfoText;
    public Typeface mInfoTextTypeface;
    public Drawable mBackgroundDrawable;
    public float mInfoTextSize;
    /**
     * Defaults to false when never set; likewise the numeric fields start at 0 and the object
     * fields at null.
     */
    public boolean mEnabled;

}
