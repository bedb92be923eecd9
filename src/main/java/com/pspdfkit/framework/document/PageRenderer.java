/*
 * Renders PDF pages into caller-supplied bitmaps as single-item streams. The cached path builds a
 * key suffix from the bitmap size and render options and hands it, with a render stream, to
 * BitmapCache.CacheTransformer. That transformer either copies a cached image into the bitmap or
 * renders on the render pool and stores the result. Rendering erases the bitmap to the background
 * color, then draws the page while holding PdfMutex. renderPageFromObservable renders a region
 * into whatever bitmap a given stream emits, without the cache.
 */
package com.pspdfkit.framework.document;

import android.content.Context;
import android.graphics.Bitmap;

import com.pspdfkit.framework.SharedResources;
import com.pspdfkit.framework.bitmaps.BitmapCache;
import com.pspdfkit.framework.jni.AnnotationType;
import com.pspdfkit.framework.jni.PSPDFKitNative;
import com.pspdfkit.framework.jni.PageRenderingConfig;
import com.pspdfkit.framework.jni.PdfMutex;
import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.framework.utilities.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

public final class PageRenderer {
    /**
     * Single-entry list holding AnnotationType.NOTE, passed to every PageRenderingConfig built
     * here.
     */
    private static final ArrayList<AnnotationType> annotationTypes;

    public static Observable<Bitmap> renderPage(final Context context, final DocumentModel documentModel, final int pageIndex, final Bitmap bitmap, final int backgroundColor, final boolean invertColors, final boolean toGrayscale, final ArrayList<Integer> annotationIds) {
        // The two entry points differ only in priority (5 here, 3 in renderPageDefault) and in
        // annotation ids, which renderPageDefault passes as null; priority picks the pool
        // schedulers.
        return renderPageCached(5, context, documentModel, pageIndex, bitmap, backgroundColor, invertColors, toGrayscale, annotationIds);
    }

    public static Observable<Bitmap> renderPageDefault(final Context context, final DocumentModel documentModel, final int pageIndex, final Bitmap bitmap, final int backgroundColor, final boolean invertColors, final boolean toGrayscale) {
        return renderPageCached(3, context, documentModel, pageIndex, bitmap, backgroundColor, invertColors, toGrayscale, null);
    }

    private static Observable<Bitmap> renderPageCached(int priority, Context context, final DocumentModel documentModel,
                                                       final int pageIndex, final Bitmap bitmap, final int backgroundColor, final boolean invertColors, final boolean toGrayscale, final ArrayList<Integer> annotationIds) {
        // Cache key suffix built from the bitmap size and the rendering options.
        Observable keySource = Observable.defer(new Func0<Observable<String>>() {
            public final Observable<String> call() {
                // The suffix joins width, height and the negated background color with
                // separators, so different sizes and colors produce different keys.
                return Observable.just(Integer.toString(bitmap.getWidth()) + "x" + Integer.toString(bitmap.getHeight()) + "_" + Integer.toString(-backgroundColor) + "_" + (toGrayscale ? "g" : "") + (invertColors ? "i" : ""));
            }
        });
        SharedResources.getSchedulers();
        Observable cacheKeys = keySource.subscribeOn(ThreadUtils.ThreadPools.ioPool.getScheduler(priority));
        Func1<Bitmap, Bitmap> renderFunc = new Func1<Bitmap, Bitmap>() {
            public final Bitmap call(Bitmap target) {
                // Locking the target excludes the cache lookup, which locks the same bitmap while
                // copying into it.
                synchronized (target) {
                    target.eraseColor(backgroundColor);
                    PageRenderingConfig rendering = new PageRenderingConfig(true, annotationIds, PageRenderer.annotationTypes, toGrayscale, invertColors, false, true, (byte) 0, true);
                    // Both render paths hold PdfMutex around the native call, so no two of these
                    // renders run at the same time.
                    synchronized (PdfMutex.get()) {
                        PSPDFKitNative.renderPageToBitmap(documentModel.getPage(pageIndex).nativeHandle, rendering, target, 0, 0, target.getWidth(), target.getHeight());
                    }
                }
                return target;
            }
        };
        SharedResources.getSchedulers();
        // The map runs on the render pool; the result is then delivered on the io pool, where a
        // cache miss stores it.
        Observable rendered = Observable.just(bitmap).observeOn(ThreadUtils.ThreadPools.renderPool.getScheduler(priority)).map(renderFunc);
        SharedResources.getSchedulers();
        rendered = rendered.subscribeOn(ThreadUtils.ThreadPools.renderPool.getScheduler(priority));
        SharedResources.getSchedulers();
        rendered = rendered.observeOn(ThreadUtils.ThreadPools.ioPool.getScheduler(priority));
        BitmapCache cache = SharedResources.getBitmapPool(context);
        String documentUid = documentModel.uid;
        // single() makes the returned stream fail unless exactly one bitmap arrives; one key and
        // one rendered bitmap mean a hit or a miss each emit exactly one.
        return rendered.compose(cache.new CacheTransformer(documentUid, pageIndex, cacheKeys, bitmap)).single();
    }

    public static Observable<Bitmap> renderPageFromObservable(final DocumentModel documentModel, final int pageIndex, final int backgroundColor, Observable<Bitmap> bitmaps, final int x, final int y, final int width, final int height, final boolean invertColors, final boolean toGrayscale, final ArrayList<Integer> annotationIds) {
        Func1<Bitmap, Bitmap> renderFunc = new Func1<Bitmap, Bitmap>() {
            public final Bitmap call(Bitmap target) {
                synchronized (target) {
                    target.eraseColor(backgroundColor);
                    PageRenderingConfig rendering = new PageRenderingConfig(true, annotationIds, PageRenderer.annotationTypes, toGrayscale, invertColors, false, true, (byte) 0, true);
                    synchronized (PdfMutex.get()) {
                        // x, y, width and height are passed unchanged, unlike renderPageCached,
                        // which always renders from 0, 0 over the whole bitmap.
                        PSPDFKitNative.renderPageToBitmap(documentModel.getPage(pageIndex).nativeHandle, rendering, target, x, y, width, height);
                    }
                }
                return target;
            }
        };
        SharedResources.getSchedulers();
        // Priority 10 on the render pool; single() fails the result if bitmaps emits no bitmap or
        // more than one.
        return bitmaps.map(renderFunc).subscribeOn(ThreadUtils.ThreadPools.renderPool.getScheduler(10)).single();
    }

    static {
        annotationTypes = new ArrayList(Collections.singletonList(AnnotationType.NOTE));
    }
}
