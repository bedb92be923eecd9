package com.pspdfkit.configuration.theming;

import android.os.Parcelable;

/**
 * Theme of the inline search view; the inline view takes its looks from the activity theme, so it
 * holds no values of its own.
 */
public abstract class InlineSearchThemeConfiguration implements Parcelable {
}
