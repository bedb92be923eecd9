package com.pspdfkit.framework.views.page.subview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.pspdfkit.framework.document.PageRenderer;
import com.pspdfkit.framework.utilities.BitmapSizes;
import com.pspdfkit.framework.utilities.PDFLog;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.page.PageView;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Renders the whole page once at its fitted (unzoomed) size and draws it stretched to the current
 * size of the page view.
 */
public final class PageThumbnailSubview extends PageView.SubviewBase {

    public final AtomicBoolean rendered = new AtomicBoolean(false);
    public Bitmap bitmap;
    /** The view the bitmap is drawn into. */
    public final View view;
    public final Rect globalVisibleRect = new Rect();

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect destination = new Rect();
    private Subscription renderSubscription;

    public PageThumbnailSubview(PageView pageView, PageLayout.BoundPage pageInfo) {
        super(pageView, pageInfo);
        this.view = pageView;
    }

    /** Renders the page unless a render is done or running. */
    public void refresh() {
        if (!rendered.get() && renderSubscription == null) {
            refresh(false);
        }
    }

    /**
     * Renders the page again; the annotations listed in the bound page are left out, since their
     * views draw them.
     */
    public void refresh(boolean updateCallbacks) {
        final int width = boundPage.pageSize.getWidth();
        final int height = boundPage.pageSize.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        cancelRender();
        final Bitmap target = BitmapSizes.getOrCreateBitmap(rendered.get() ? null : bitmap, width, height);
        // Render settings: paper colour, invert and grayscale flags (see PageLayout.bindPage).
        renderSubscription = PageRenderer.renderPage(pageView.getContext(), boundPage.document.getInternal(), pageNumber, target, paperColor,
                invertColors, toGrayscale, boundPage.getObjectNumbers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                            bitmap = result;
                            rendered.set(true);
                            renderSubscription = null;
                            pageView.notifyListeners(PageView.PageMode.MODE_ANNOTATE);
                            view.invalidate();
                        },
                        error -> {
                            renderSubscription = null;
                            PDFLog.logError(1, "PSPDFKit.PageThumbnailSubview", "Failed to render page: " + error.getMessage());
                        });
    }

    /** Draws the bitmap over the whole view; returns false while there is none. */
    public boolean draw(Canvas canvas) {
        if (!rendered.get() || bitmap == null) {
            return false;
        }
        destination.set(0, 0, view.getWidth(), view.getHeight());
        canvas.drawBitmap(bitmap, null, destination, paint);
        return true;
    }

    private void cancelRender() {
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }
    }

    @Override
    public void release() {
        cancelRender();
        rendered.set(false);
        bitmap = null;
    }
}
