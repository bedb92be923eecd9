/*
 * Renders a higher-resolution bitmap of the visible part of a zoomed page and draws it over the
 * page. shouldRender fills visibleRect from the page view and is true only when part of the view
 * is visible and the page scale is above 1. requestRender starts a delayed asynchronous render
 * sized from that rect, and the result is stored on the main thread together with its offsets and
 * zoom. drawBitmap paints the latest bitmap rescaled from its render zoom to the current one, and
 * isBitmapAligned reports whether it still covers visibleRect.
 */
package com.pspdfkit.framework.views.page.subview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pspdfkit.framework.document.PageRenderer;
import com.pspdfkit.framework.utilities.BitmapSizes;
import com.pspdfkit.framework.utilities.PDFLog;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.page.PageView;
import com.pspdfkit.framework.views.utils.Recyclable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public final class DetailSubview extends PageView.SubviewBase implements Recyclable {

    /**
     * -1 means the canvas limit has not been read yet; the first drawBitmap fills these in, so a
     * requestRender before any draw passes -1 as the limit.
     */
    private int maxBitmapWidth = -1;
    private int maxBitmapHeight = -1;
    private Paint paint = new Paint();
    private Subscription renderSubscription;

    /**
     * The bitmap replaced by the last finished render, passed to BitmapSizes.getOrCreateBitmap
     * when the next render picks its target bitmap.
     */
    Bitmap previousBitmap;
    Bitmap bitmap;
    /**
     * Page scale at the moment the current bitmap was rendered; drawBitmap divides the live scale
     * by it.
     */
    float bitmapScale;
    AtomicBoolean isRendered = new AtomicBoolean(false);

    public Rect visibleRect = new Rect();
    /**
     * Render offsets of the current bitmap; isBitmapAligned treats -offsetX, -offsetY as the view
     * position of the bitmap's top-left corner.
     */
    int offsetX;
    int offsetY;

    public DetailSubview(PageView pageView, PageLayout.BoundPage pageInfo) {
        super(pageView, pageInfo);
    }

    public final boolean drawBitmap(Canvas canvas) {
        if (maxBitmapHeight == -1) {
            maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }
        if (maxBitmapWidth == -1) {
            maxBitmapWidth = canvas.getMaximumBitmapWidth();
        }

        if (isRendered.get() && bitmap != null) {
            // If the bitmap was rendered at zoom 2 and the page is now at 3, scale is 1.5, so both
            // the bitmap and its offset translation are stretched by 1.5.
            float scale = boundPage.scale / bitmapScale;

            canvas.save();
            canvas.translate(-offsetX * scale, -offsetY * scale);
            canvas.scale(scale, scale);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            canvas.restore();
        }
        // When nothing is rendered yet this returns false, telling the caller the detail layer
        // does not cover the view.
        return isBitmapAligned();
    }

    @Override
    public final void release() {
        cancelRender();
        isRendered.set(false);
        bitmap = null;
    }

    public final void requestRender() {
        cancelRender();

        // Oversamples by 2 when both sides of the visible area are at most 1920 px, else by 1.5; a
        // 1080x1920 rect asks for 2160x3840 before the size limits are applied.
        float scale = (visibleRect.width() <= 1920) && (visibleRect.height() <= 1920) ? 2.0f : 1.5f;

        final int renderWidth = BitmapSizes.getMaxBitmapSize((int)(visibleRect.width() * scale), maxBitmapWidth, visibleRect);
        final int renderHeight = BitmapSizes.getMaxRenderSize((int)(visibleRect.height() * scale), maxBitmapHeight, visibleRect);
        // Centers the visible area inside the larger render: with left 100, width 1000 and
        // renderWidth 2000, the offset is -100 + 500 = 400.
        final int renderOffsetX = -visibleRect.left + (renderWidth - visibleRect.width()) / 2;
        final int renderOffsetY = -visibleRect.top + (renderHeight - visibleRect.height()) / 2;
        final float zoom = boundPage.scale;

        // defer postpones choosing the target bitmap until subscription, which happens only after
        // the 100 ms delay.
        Observable<Bitmap> bitmapObservable = Observable.defer(() -> Observable.just(BitmapSizes.getOrCreateBitmap(previousBitmap, renderWidth, renderHeight)) );
        // The whole page is laid out at the current zoom and the offsets pick the window; because
        // cancelRender runs first, a new request within the 100 ms delay drops this render before
        // it starts.
        renderSubscription = PageRenderer.renderPageFromObservable(boundPage.document.getInternal(), pageNumber, paperColor, bitmapObservable,
                renderOffsetX, renderOffsetY, (int)(boundPage.pageSize.getWidth() * zoom), (int)(boundPage.pageSize.getHeight() * zoom), invertColors, toGrayscale, boundPage.getObjectNumbers())
                .delaySubscription(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                            // All fields are swapped together on the main thread, so drawBitmap
                            // always sees a bitmap with its matching zoom and offsets; the bitmap
                            // it replaces becomes previousBitmap.
                            bitmapScale = zoom;
                            previousBitmap = bitmap;
                            bitmap = result;
                            offsetX = renderOffsetX;
                            offsetY = renderOffsetY;
                            isRendered.set(true);

                            pageView.notifyListeners(PageView.PageMode.MODE_ANNOTATE);
                            ViewUtils.postInvalidateCompat(pageView);
                        },
                        error -> PDFLog.logError(1, "PSPDFKit.DetailSubview", "Failed to render page: " + error.getMessage()));
    }

    public final void cancelRender() {
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }
    }

    public final boolean shouldRender() {
        // getLocalVisibleRect also refreshes visibleRect, which requestRender and isBitmapAligned
        // read, so this call has to come before them.
        return pageView.getLocalVisibleRect(visibleRect) && boundPage.scale > 1.0f;
    }

    public final boolean isBitmapAligned() {
        // True only when every edge of the visible rect lies within the bitmap placed at -offsetX,
        // -offsetY with its own width and height.
        return isRendered.get() && (bitmap != null) &&
                ((visibleRect.left >= -offsetX) &&
                (visibleRect.top >= -offsetY) &&
                (visibleRect.left + visibleRect.width() <= -offsetX + bitmap.getWidth()) &&
                (visibleRect.top + visibleRect.height() <= -offsetY + bitmap.getHeight()));
    }
}
