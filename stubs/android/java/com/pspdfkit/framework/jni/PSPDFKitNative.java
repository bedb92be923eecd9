/*
 * Stand-in for the native engine's entry points (the C++ core, which rendered pages and kept the
 * bitmap cache, is not available). The cache keeps copies of rendered bitmaps up to a size in
 * bytes. Pages are painted plain: the text lines of the page in black, on the paper colour that
 * the caller filled the bitmap with; the page's graphics and images are not drawn.
 */
package com.pspdfkit.framework.jni;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.LruCache;

import com.pspdfkit.framework.model.DocumentModel;

public final class PSPDFKitNative {

    private static LruCache<String, Bitmap> cache;

    public static synchronized void initCache(int maxSizeBytes) {
        cache = new LruCache<String, Bitmap>(Math.max(1, maxSizeBytes)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static synchronized void clearCache() {
        if (cache != null) {
            cache.evictAll();
        }
    }

    /**
     * Copies the cached bitmap into the given one if there is one of the same size.
     */
    public static synchronized boolean getFromCache(String key, Bitmap bitmap) {
        final Bitmap cached = cache != null ? cache.get(key) : null;
        if (cached == null || cached.getWidth() != bitmap.getWidth() || cached.getHeight() != bitmap.getHeight()) {
            return false;
        }
        final int[] pixels = new int[cached.getWidth() * cached.getHeight()];
        cached.getPixels(pixels, 0, cached.getWidth(), 0, 0, cached.getWidth(), cached.getHeight());
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return true;
    }

    public static synchronized void putToCache(String key, Bitmap bitmap) {
        if (cache != null) {
            cache.put(key, bitmap.copy(Bitmap.Config.ARGB_8888, false));
        }
    }

    public static synchronized void removeFromCacheWithPrefix(String prefix) {
        if (cache == null) {
            return;
        }
        for (String key : cache.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                cache.remove(key);
            }
        }
    }

    /**
     * Paints the part of the page that the bitmap shows: the whole page is scaled to
     * fullWidth x fullHeight pixels, and the bitmap starts at (x, y) in it.
     */
    public static void renderPageToBitmap(long page, PageRenderingConfig config, Bitmap bitmap, int x, int y, int fullWidth, int fullHeight) {
        final DocumentModel.Page documentPage = DocumentModel.getPageByHandle(page);
        if (documentPage == null) {
            return;
        }
        final float scaleX = fullWidth / documentPage.width;
        final float scaleY = fullHeight / documentPage.height;
        final Canvas canvas = new Canvas(bitmap);
        canvas.translate(-x, -y);
        canvas.scale(scaleX, scaleY);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        for (DocumentModel.Line line : documentPage.getText().lines) {
            paint.setTextSize(line.fontSize);
            canvas.drawText(line.text, line.x, line.baseline, paint);
        }
        if (config.invertColors || config.toGrayscale) {
            final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            for (int i = 0; i < pixels.length; i++) {
                int r = Color.red(pixels[i]), g = Color.green(pixels[i]), b = Color.blue(pixels[i]);
                if (config.toGrayscale) {
                    r = g = b = (r * 30 + g * 59 + b * 11) / 100;
                }
                if (config.invertColors) {
                    r = 255 - r;
                    g = 255 - g;
                    b = 255 - b;
                }
                pixels[i] = Color.argb(Color.alpha(pixels[i]), r, g, b);
            }
            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
