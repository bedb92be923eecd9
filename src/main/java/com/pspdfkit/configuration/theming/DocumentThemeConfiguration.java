/*
 * Abstract, parcelable theme for the document background. Its Builder reads the colour from a
 * resource and builds the concrete instance from it.
 */
package com.pspdfkit.configuration.theming;

import android.content.Context;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.pspdfkit.R;

/**
 * Theme of the document area behind the pages.
 */
public abstract class DocumentThemeConfiguration implements Parcelable {

    public abstract int getBackgroundColor();

    public static class Builder {

        /**
         * The field is final and is set only in the constructor, so every build gives the resource
         * colour.
         */
        private final int backgroundColor;

        public Builder(Context context) {
            backgroundColor = ContextCompat.getColor(context, R.color.pspdf__color_gray_light);
        }

        public DocumentThemeConfiguration build() {
            // Each call creates a new instance that carries the same colour.
            return new AutoParcel_DocumentThemeConfiguration(backgroundColor);
        }
    }
}
