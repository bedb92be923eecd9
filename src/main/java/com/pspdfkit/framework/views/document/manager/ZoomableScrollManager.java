/*
 * Keeps the shared scroll offset, zoom scale and content size for managers whose pages zoom as a
 * whole, and drives them with an Android Scroller. Subclasses start scrolls or zoom animations
 * from their gesture methods. On each frame, updateScrollAnimation reads the scroller and stores
 * or clamps its position into scrollX/scrollY. It then updates the current page and lays out every
 * child page at the subclass's getPageX/getPageY. The scrolling and interrupted flags decide
 * whether the position may exceed the min/max scroll bounds. Zoom-to-point and zoom-to-rect
 * requests convert PDF coordinates with the page matrix and pass a view rectangle to
 * ZoomScrollHelper.
 */
package com.pspdfkit.framework.views.document.manager;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;

import com.pspdfkit.document.PageSize;
import com.pspdfkit.framework.utilities.ClampUtils;
import com.pspdfkit.framework.utilities.MatrixUtils;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.utils.ZoomScrollHelper;

/**
 * Base scroll manager for scroll managers that use zoomable pages.
 */

public abstract class ZoomableScrollManager extends BasePageSizeManager {

    // Current scroll position
    protected int scrollX;
    protected int scrollY;
    // Current content size
    protected float contentWidth;
    protected float contentHeight;
    // Current zoom scale
    protected float zoomScale = 1.0f;
    // Current page
    protected int currentPage = -1;
    // Target scroll position
    protected int targetScrollX;
    /**
     * Focus point captured by beginScale; zoomByScale and the delayed handleTap in updateLayout
     * reuse it.
     */
    protected int targetScrollY;
    // Target content size
    protected float targetContentWidth;
    /**
     * Base-zoom content size, which updateLayout restores when zoom snaps back; contentWidth and
     * contentHeight hold the current zoomed size.
     */
    protected float targetContentHeight;
    // Target page
    protected int targetPage = -1;

    protected ZoomScrollHelper scrollHelper;
    /**
     * True while a gesture or zoom is active; it lets updateScrollAnimation keep the unclamped
     * scroller position.
     */
    protected boolean scrolling = false;
    protected Scroller scroller;
    /**
     * Set by stopFling so the following frames clamp to the scroll bounds; only
     * resetScrollState(true) clears it.
     */
    protected boolean interrupted = false;

    /**
     * Constructor.
     */
    public ZoomableScrollManager(DocumentView documentView, int viewWidth, int viewHeight, float minZoom, float maxZoom, int pageSpacing) {
        super(documentView, viewWidth, viewHeight, minZoom, maxZoom, pageSpacing);

        this.scrollHelper = new ZoomScrollHelper(documentView, this);
        // A linear interpolator gives scroll animations a constant speed.
        this.scroller = new Scroller(documentView.getContext(), new LinearInterpolator());
        this.zoomScale = 1.0f;
        // Moves the current page from the -1 field default to page 0.
        if (currentPage == -1) {
            currentPage = 0;
        }
    }

    @Override
    public final void measurePage(PageLayout page) {
        int position = page.getState().pageIndex;
        final int width = getPageWidth(position);
        final int height = getPageHeight(position);
        // Pages are measured EXACTLY at their size scaled by zoomScale and truncated to int.
        page.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        );
    }

    @Override
    public final void layoutPage(PageLayout page) {
        int position = page.getState().pageIndex;
        final int x = getPageX(position);
        final int y = getPageY(position);
        // The page is placed at the subclass position, with the same zoomed size used by
        // measurePage.
        page.layout(x, y, x + this.getPageWidth(position), y + this.getPageHeight(position));
    }

    private int getPageWidth(int position) {
        return (int) (pageSizes.get(position).getWidth() * zoomScale);
    }

    @Override
    public final int getPageHeight(int position) {
        return (int) (pageSizes.get(position).getHeight() * zoomScale);
    }

    @Override
    public final int getCurrentPage() {
        return currentPage;
    }

    @Override
    public final PageSize getPageSize(int position) {
        return pageSizes.get(position);
    }

    @Override
    public final float getZoom(int position) {
        return zoomScale;
    }

    @Override
    public final boolean stopFling() {
        interrupted = true;
        // Stop any ongoing scroll.
        scroller.forceFinished(true);
        return true;
    }

    @Override
    public final void resetScrollState(boolean userStopped) {
        if (userStopped) {
            scrolling = false;
            interrupted = false;
        }
    }

    /**
     * Handle tap and double tap scrolls.
     */
    @Override
    public boolean handleTap(int x, int y) {
        // Subtracting half the view size cancels the half the subclass getPageAt adds, so the page
        // under the tap point itself is found. Returns false when that page has no child layout.
        final int pageNumber = getPageAt(x - viewWidth / 2, y - viewHeight / 2);
        final PageLayout page = documentView.getPageLayoutForPage(pageNumber);
        if (page == null) {
            return false;
        }

        int pageIndex = page.getState().pageIndex;
        // Zoom and scroll to text.
        if (zoomScale == baseZoom) {
            // Get the screen coordinates to be relative to the page.
            x += documentView.getScrollX() - getPageX(pageIndex);
            y += documentView.getScrollY() - getPageY(pageIndex);

            RectF textRect = page.getTextRectAt(x, y);
            if (textRect != null) {
                // A tapped text block is zoomed so its width fills the view. With no text, false
                // lets the subclass handle the tap.
                scrollToRectInView(textRect, pageIndex);
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean updateScrollAnimation() {
        documentView.beginScrollUpdate();
        // computeScrollOffset returns false once the scroller has finished, so idle frames do no
        // work and return false.
        if (scroller.computeScrollOffset()) {
            // While a gesture runs and either zoom is below base or no fling was stopped, the raw
            // position is kept, so overscroll stays visible.
            if (scrolling && (zoomScale < baseZoom || !interrupted)) {
                scrollX = scroller.getCurrX();
                scrollY = scroller.getCurrY();
            } else {
                // Stick to bounds if scrolling is stopped or zooming has just stopped.
                scrollX = ClampUtils.clamp(scroller.getCurrX(), getMinScrollX(), getMaxScrollX());
                scrollY = ClampUtils.clamp(scroller.getCurrY(), getMinScrollY(), getMaxScrollY());
            }
            int newPage = getPageAt(0, 0);
            // Page changes are reported only at or above base zoom, so zooming out does not switch
            // the current page.
            if (newPage != currentPage && zoomScale >= baseZoom) {
                documentView.onPageChanged(newPage);
                currentPage = getPageAt(0, 0);
            }
            // Scroll pages.
            final int childCount = documentView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final PageLayout page = documentView.getChildPageLayout(i);
                // Each frame only re-lays out children; measuring happens in updateLayout and
                // zoomByScale.
                layoutPage(page);
            }
            return true;
        }
        return false;
    }

    @Override
    public final void goToPage(int position) {
        // Pages within two of the current one scroll with animation: from page 3, page 5 animates
        // and page 6 jumps.
        scrollToPage(position, Math.abs(position - currentPage) <= 2);
    }

    @Override
    public final void updateLayout() {
        // Snap zoom to base zoom if we are close enough.
        if (Math.abs(zoomScale - baseZoom) < 0.1) {
            // Zoom within 0.1 of base snaps to it, e.g. 1.07 becomes 1.0, and the base-zoom
            // content size is restored with it.
            zoomScale = baseZoom;
            contentWidth = targetContentWidth;
            contentHeight = targetContentHeight;
        }

        // Update layout.
        final int childCount = documentView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final PageLayout page = documentView.getChildPageLayout(i);

            // Set up page.
            measurePage(page);
            layoutPage(page);
            page.updateView(true);
            ViewUtils.postInvalidateCompat(page);
        }

        // Postpone scroll.
        if (zoomScale < baseZoom) {
            // Below base zoom, handleTap runs at the last focus point after 50 ms;
            // HorizontalScrollManager's override then animates back to baseZoom. scrolling stays
            // true meanwhile.
            documentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleTap(targetScrollX, targetScrollY);
                }
            }, 50);
            scrolling = true;
        } else if (!interrupted) {
            // scrolling is cleared here only when no fling was stopped; otherwise
            // resetScrollState(true) clears it.
            scrolling = false;
        }
    }

    @Override
    public final void smoothScrollTo(int scrollTargetX, int scrollTargetY, int duration) {
        // The delta moves the point now at the given view coordinates to the view center: in a
        // 1000-wide view, a target x of 700 gives a delta of -200.
        scroller.startScroll(scrollX, scrollY, -scrollTargetX + viewWidth / 2, -scrollTargetY + viewHeight / 2, duration);
        ViewCompat.postInvalidateOnAnimation(documentView);
    }

    @Override
    public final void zoomByFactor(int screenX, int screenY, int position, float factor, long duration) {
        zoomToPoint(screenX, screenY, position, zoomScale * factor, duration);
    }

    @Override
    public final void zoomToPoint(final int screenX, final int screenY, final int position, final float scale, final long duration) {
        // Postpone rect operations in case we need to go to another page first.
        int delay = position == currentPage ? 0 : 500;
        if (position != currentPage) {
            scrollToPage(position, false);
        }
        documentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Map the point with the page matrix.
                PointF p = new PointF(screenX, screenY);
                // Maps the point with the page's PDF-to-screen matrix.
                MatrixUtils.mapPoint(p, getPageMatrix(position, null));

                float scaleTarget = scale / zoomScale;
                // The rect is the view size divided by the scale ratio, centered on the point. A
                // 1000 by 800 view going from zoom 1 to 2 gives 500 by 400.
                int targetWidth = (int) (viewWidth / scaleTarget);
                int targetHeight = (int) (viewHeight / scaleTarget);

                RectF targetRect = new RectF(p.x - targetWidth / 2, p.y - targetHeight / 2,
                        p.x + targetWidth / 2, p.y + targetHeight / 2);
                scrollToRect(targetRect, position, duration);
            }
        }, delay);
    }

    @Override
    public final void zoomToRect(final RectF targetRect, final int position, final long duration) {
        // Postpone rect operations in case we need to go to another page first.
        int delay = position == currentPage ? 0 : 500;
        if (position != currentPage) {
            scrollToPage(position, false);
        }
        documentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                RectF relativeRect = new RectF();
                Matrix matrix = getPageMatrix(position, null);
                // The PDF-point rect is mapped into page-relative screen pixels before scrolling.
                MatrixUtils.mapRectTo(targetRect, relativeRect, matrix);
                scrollToRect(relativeRect, position, duration);
            }
        }, delay);
    }

    /**
     * Scroll to the relative rect on the page.
     */
    @Override
    protected final void scrollToRect(RectF relativeRect, int position, long duration) {
        // A zero-width rect is ignored.
        if (relativeRect.width() == 0.0f) {
            return;
        }

        int offsetX = getPageX(position);
        int offsetY = getPageY(position);

        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // The rect is shifted in place by the page's position, so the caller's rect is changed.
        relativeRect.left += offsetX;
        relativeRect.right += offsetX;
        relativeRect.top += offsetY;
        relativeRect.bottom += offsetY;
        scrollHelper.animateToRect(viewRect, relativeRect, zoomScale, duration);
    }

    /**
     * Scroll to the relative rect on the page using the current view settings.
     */
    @Override
    protected final void scrollToRectInView(RectF relativeRect, int position) {
        // The scale makes the rect fill the view width: zoom 1, view 1000 and a rect 250 wide give
        // 4.
        float scaleTarget = zoomScale * viewWidth / relativeRect.width();

        int offsetX = getPageX(position) - documentView.getScrollX();
        // Subtracting the view's own scroll puts the rect edges in visible view coordinates before
        // fitRange picks the anchor point.
        int leftTarget = ZoomScrollHelper.fitRange((int) relativeRect.left + offsetX, (int) relativeRect.right + offsetX, 0, viewWidth);

        int offsetY = getPageY(position) - documentView.getScrollY();
        int topTarget = ZoomScrollHelper.fitRange((int) relativeRect.top + offsetY, (int) relativeRect.bottom + offsetY, 0, viewHeight);

        scrollHelper.animateZoom(leftTarget, topTarget, zoomScale, scaleTarget);
    }

    @Override
    public final boolean isScrolling() {
        return scrolling;
    }

    /**
     * Gets the lowest scroll value for x.
     */
    protected abstract int getMinScrollX();

    /**
     * Gets the lowest scroll value for y.
     */
    protected abstract int getMinScrollY();
}
