package com.pspdfkit.configuration.rendering;

import android.content.Context;
import android.os.Parcelable;

/**
 * Colours used to draw link annotations over the page.
 */
public abstract class AnnotationRenderConfiguration implements Parcelable {

    public abstract int getLinkAnnotationBackgroundColor();

    public abstract int getLinkAnnotationBorderColor();

    public abstract int getLinkAnnotationHighlightBackgroundColor();

    public abstract int getLinkAnnotationHighlightBorderColor();

    public static class Builder {

        public Builder(Context context) {
        }

        /**
         * Links get a light blue tint and border, a stronger one while touched.
         */
        public AnnotationRenderConfiguration build() {
            return new AutoParcel_AnnotationRenderConfiguration(0x202196F3, 0x802196F3, 0x602196F3, 0xFF2196F3);
        }
    }
}
