package com.pspdfkit.framework.annotations;

import android.graphics.Bitmap;

import com.pspdfkit.framework.SharedResources;
import com.pspdfkit.framework.jni.Annotation;
import com.pspdfkit.framework.jni.PSPDFKitNative;

import rx.Observable;
import rx.functions.Func1;

/**
 * Renders native annotations into Android bitmap instances.
 */
public final class AnnotationRenderer {

    /**
     * Renders a native annotation into the passed bitmap.
     * @param annotation The handle to the annotation.
     * @param bitmapToDrawInto The bitmap to draw into.
     * @return A single item Observable containing the bitmap passed in as parameter 2.
     */
    public static Observable<Bitmap> renderAsync(final Annotation annotation,
                                                 final Bitmap bitmapToDrawInto) {
        // Size is read on the caller's thread before the work moves to the scheduler.
        final int width = bitmapToDrawInto.getWidth();
        final int height = bitmapToDrawInto.getHeight();
        return Observable.just(bitmapToDrawInto)
                .map(new Func1<Bitmap, Bitmap>() {
                    @Override
                    public Bitmap call(Bitmap bitmapToDrawInto) {
                        // Cleared to transparent first so pixels from an earlier render do not
                        // show through.
                        bitmapToDrawInto.eraseColor(0x0);
                        PSPDFKitNative.renderAnnotationToBitmap(annotation, bitmapToDrawInto, 0, 0,
                                width, height);
                        return bitmapToDrawInto;
                    }
                }).subscribeOn(SharedResources.getSchedulers().threads.executor.getScheduler(5)).single();
    }
}
