package com.pspdfkit.framework.views.page.subview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pspdfkit.framework.document.PageRenderer;
import com.pspdfkit.framework.utilities.BitmapSizes;
import com.pspdfkit.framework.utilities.PDFLog;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.page.PageView;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Renders the page at the size the page view has when it is attached, and draws that render while
 * no other image of the page is ready.
 */
public final class PageRenderSubview extends PageView.SubviewBase {

    public final AtomicBoolean rendered = new AtomicBoolean(false);

    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect destination = new Rect();
    private Subscription renderSubscription;

    public PageRenderSubview(PageView pageView, PageLayout.BoundPage pageInfo) {
        super(pageView, pageInfo);
    }

    public void onAttachedToWindow() {
        release();
        final Bitmap target = BitmapSizes.getOrCreateBitmap(null, pageView.getWidth(), pageView.getHeight());
        // Render settings: paper colour, invert and grayscale flags (see PageLayout.bindPage).
        renderSubscription = PageRenderer.renderPageDefault(pageView.getContext(), boundPage.document.getInternal(), pageNumber, target,
                paperColor, invertColors, toGrayscale)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                            bitmap = result;
                            rendered.set(true);
                            pageView.notifyListeners(PageView.PageMode.MODE_ANNOTATE);
                            pageView.invalidate();
                        },
                        error -> PDFLog.logError(1, "PSPDFKit.PageRenderSubview", "Failed to render page: " + error.getMessage()));
    }

    /** Draws the render over the whole view; returns false while there is none. */
    public boolean draw(Canvas canvas) {
        if (!rendered.get() || bitmap == null) {
            return false;
        }
        destination.set(0, 0, pageView.getWidth(), pageView.getHeight());
        canvas.drawBitmap(bitmap, null, destination, paint);
        return true;
    }

    @Override
    public void release() {
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }
        rendered.set(false);
        bitmap = null;
    }
}
