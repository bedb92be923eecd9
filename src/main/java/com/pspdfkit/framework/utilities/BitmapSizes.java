package com.pspdfkit.framework.utilities;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Guidelines for bitmap-related data.
 */
public final class BitmapSizes {

    /**
     * Reuses the given bitmap if it has the requested size.
     *
     * @return the given bitmap, or a new ARGB_8888 bitmap if it is missing or has another size
     */
    @NonNull
    public static Bitmap getOrCreateBitmap(@Nullable Bitmap data, int width, int height) {
        Bitmap result;
        // A reused bitmap keeps its old pixels and is not cleared, and its config is not checked.
        if (data == null || data.getWidth() != width || data.getHeight() != height) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            result = data;
        }
        return result;
    }

    /**
     * Max bitmap size to allocate from given dimension.
     *
     * @param dimension  dimension to receive max size.
     * @param androidRev Size limit to apply, or -1 if there is none.
     * @param pageSize   Page size for which the size is obtained.
     * @return Bitmap size to allocate for given dimension.
     */
    public static int getMaxBitmapSize(int dimension, int androidRev, @Nullable Rect pageSize) {
        // A limit below 30000 is used as a hard cap, so 1500 with dimension 3000 gives 1500. A
        // value of 30000 or above is treated like -1.
        if (androidRev != -1 && androidRev < 30000) {
            return Math.min(dimension, androidRev);
        } else {
            // Pages larger than 2048 allow up to 4096.
            return pageSize != null && Math.max(pageSize.width(), pageSize.height()) > 2048 ? Math.min(4096, dimension) : Math.min(2048, dimension);
        }
    }

    /**
     * Maximum size for rendering a given dimension.
     *
     * @param dimension   dimension of the bitmap that will be rendered.
     * @param apiRevision Size limit to apply, or -1 if there is none.
     * @param pageSize    Size of rendered page.
     * @return The maximum size to render at.
     */
    public static int getMaxRenderSize(int dimension, int apiRevision, @Nullable Rect pageSize) {
        // Same rule as getMaxBitmapSize, so the two methods must be changed together.
        if (apiRevision != -1 && apiRevision < 30000) {
            return Math.min(dimension, apiRevision);
        } else {
            // Pages larger than 2048 allow up to 4096.
            return pageSize != null && Math.max(pageSize.width(), pageSize.height()) > 2048 ? Math.min(4096, dimension) : Math.min(2048, dimension);
        }
    }
}
