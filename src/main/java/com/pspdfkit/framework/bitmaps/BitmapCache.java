/*
 * Keeps rendered page bitmaps in a native cache sized in bytes, and wraps a render stream so that
 * a cache hit skips rendering. The native cache is set up lazily on the first lookup with the
 * current size. If the size changes after that, the cache is cleared and set up again.
 * CacheTransformer turns each key suffix into a full key prefixed by document and page, and copies
 * a hit into the caller's bitmap. On a miss it subscribes the render stream and stores each result
 * under that key.
 */
package com.pspdfkit.framework.bitmaps;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Locale;

import com.pspdfkit.framework.jni.PSPDFKitNative;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Action1;

public final class BitmapCache {
    private final Context appContext;
    /**
     * Default size in bytes handed to native initCache: 15728640 = 15 × 1024 × 1024.
     */
    private int maxCacheSize = 15728640;
    private boolean cacheInitialized = false;

    public BitmapCache(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Every lookup calls this first, so initCache runs once before any getFromCache or putToCache,
     * and again only after resetCache clears the flag.
     */
    final synchronized void ensureCacheInitialized() {
        if (cacheInitialized) {
            return;
        }
        cacheInitialized = true;
        PSPDFKitNative.initCache(maxCacheSize);
    }

    public final synchronized void setCacheSize(int sizeBytes) {
        // A reset is needed only when the native cache already exists and the size really changes;
        // before the first lookup the new size is just stored and used by the later initCache.
        boolean reset = cacheInitialized && (maxCacheSize != sizeBytes);
        maxCacheSize = sizeBytes;
        if (reset) {
            resetCache();
        }
    }

    private synchronized void resetCache() {
        PSPDFKitNative.clearCache();
        // Clearing the flag first is what lets the following ensureCacheInitialized reach
        // initCache again; the nested synchronized call reenters the lock this thread already
        // holds.
        cacheInitialized = false;
        ensureCacheInitialized();
    }

    /**
     * Inner class, created as cache.new CacheTransformer, so its lookups initialize and use the
     * enclosing cache.
     */
    public final class CacheTransformer implements Observable.Transformer {
        private final Observable<String> cacheKeys;
        final String documentUid;
        final int pageIndex;
        final Bitmap bitmap;

        public CacheTransformer(String documentUid, int pageIndex, Observable<String> cacheKeys, Bitmap bitmap) {
            this.documentUid = documentUid;
            this.pageIndex = pageIndex;
            this.cacheKeys = cacheKeys;
            this.bitmap = bitmap;
        }

        @Override
        public final Object call(Object observable) {
            // Each key suffix becomes one full key, and each key becomes one inner stream that
            // either serves the cached bitmap or renders.
            return cacheKeys.map(new CacheKeyFunc(this)).flatMap(new CacheLookupFunc(this, (Observable) observable));
        }

        final class CacheKeyFunc implements Func1<String, String> {
            final CacheTransformer transformer;

            CacheKeyFunc(CacheTransformer transformer) {
                this.transformer = transformer;
            }

            @Override
            public final String call(String keySuffix) {
                // Example: uid "abc", page 4 and suffix "200x300_1_g" give
                // "d[abc]p[4]_200x300_1_g"; RemoveFromCacheTask builds the same prefix to drop a
                // page.
                return String.format(Locale.US, "d[%s]p[%d]_", transformer.documentUid, transformer.pageIndex) + keySuffix;
            }
        }

        final class CacheLookupFunc implements Func1<String, Observable<Bitmap>> {
            final CacheTransformer transformer;
            final Observable source;

            CacheLookupFunc(CacheTransformer transformer, Observable source) {
                this.transformer = transformer;
                this.source = source;
            }

            @Override
            public final Observable<Bitmap> call(String cacheKey) {
                return loadBitmap(cacheKey);
            }

            // Serves the bitmap from the native cache, otherwise renders it and stores the result.
            private Observable<Bitmap> loadBitmap(String cacheKey) {
                ensureCacheInitialized();
                // Locks the same bitmap object the render functions lock, so copying from the
                // cache and rendering never write into it at once.
                synchronized (transformer.bitmap) {
                    final boolean found = PSPDFKitNative.getFromCache(cacheKey, transformer.bitmap);
                    if (found) {
                        // On a hit the source is never subscribed, so nothing is rendered.
                        return Observable.just(transformer.bitmap);
                    } else {
                        return source.doOnNext(new PutToCacheAction(this, cacheKey));
                    }
                }
            }

            final class PutToCacheAction implements Action1<Bitmap> {
                final CacheLookupFunc lookup;
                final String cacheKey;

                PutToCacheAction(CacheLookupFunc lookup, String cacheKey) {
                    this.lookup = lookup;
                    this.cacheKey = cacheKey;
                }

                @Override
                public final void call(Bitmap renderedBitmap) {
                    // Runs after rendering for each bitmap the source emits, storing it under the
                    // key that missed.
                    PSPDFKitNative.putToCache(cacheKey, renderedBitmap);
                }
            }
        }
    }
}
