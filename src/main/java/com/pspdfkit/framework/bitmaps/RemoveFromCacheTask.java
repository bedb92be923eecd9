/*
 * Drops every native cache entry of one document page by removing all keys that start with the
 * page prefix CacheTransformer uses. It then returns an empty stream; the removal itself happens
 * when call() runs, not on subscription.
 */
package com.pspdfkit.framework.bitmaps;

import com.pspdfkit.framework.jni.PSPDFKitNative;

import java.util.Locale;

import rx.Observable;
import rx.functions.Func0;

public final class RemoveFromCacheTask implements Func0<Observable<Void>> {
    final BitmapCache cache;
    final String documentUid;
    final int pageIndex;

    public RemoveFromCacheTask(BitmapCache cache, String documentUid, int pageIndex) {
        this.cache = cache;
        this.documentUid = documentUid;
        this.pageIndex = pageIndex;
    }

    @Override
    public final Observable call() {
        // The closing bracket keeps page 1's prefix "d[x]p[1]_" from matching keys of page 12,
        // which start "d[x]p[12]_".
        String cacheKey = String.format(Locale.US, "d[%s]p[%d]_", documentUid, pageIndex);
        PSPDFKitNative.removeFromCacheWithPrefix(cacheKey);
        return Observable.empty();
    }
}
