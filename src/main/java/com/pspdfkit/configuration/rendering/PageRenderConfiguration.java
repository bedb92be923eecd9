package com.pspdfkit.configuration.rendering;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Options for rendering a page to a bitmap outside of the page views. The builder's defaults
 * render the whole page on white paper into a new bitmap, without the cache.
 */
public final class PageRenderConfiguration {

    /** Bitmap to render into, or null for a new one. */
    public final Bitmap reuseBitmap = null;
    /** Whether only the region given by the region fields is rendered. */
    public final boolean renderRegion = false;
    public final int paperColor = Color.WHITE;
    public final int regionX = 0;
    public final int regionY = 0;
    public final int regionFullPageWidth = 0;
    public final int regionFullPageHeight = 0;
    public final boolean invertColors = false;
    public final boolean toGrayscale = false;
    public final boolean useCache = false;

    public static class Builder {

        public PageRenderConfiguration build() {
            return new PageRenderConfiguration();
        }
    }
}
