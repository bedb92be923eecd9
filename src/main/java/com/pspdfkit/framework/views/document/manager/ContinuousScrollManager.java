/*
 * Lays out all pages in one vertical column and scrolls and zooms that column as a whole through a
 * single scroller. The constructor finds the widest page, the base-zoom top of each page and the
 * total content height. Page positions come from scrollX/scrollY, zoomScale and the content size.
 * Spacing between pages never scales: getPageY scales only the page-height part of each offset,
 * and zoomByScale rescales contentHeight the same way. Gestures feed the scroller with deltas
 * starting from the current scrollX/scrollY.
 */
package com.pspdfkit.framework.views.document.manager;

import com.pspdfkit.document.PageSize;
import com.pspdfkit.framework.utilities.ClampUtils;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.utils.ZoomHelper;

public final class ContinuousScrollManager extends ZoomableScrollManager {

    /**
     * The top offset of each page at base zoom, including page spacing. For example, this is 0 for page 0.
     */
    private int[] pageOffsets;

    /**
     * The initial scrollX centers the widest page horizontally; the content height is the last
     * page's top plus its height.
     */
    public ContinuousScrollManager(final DocumentView documentView, final int viewWidth, final int viewHeight, final float minZoom,
                            final float maxZoom, final int pageSpacing) {
        super(documentView, viewWidth, viewHeight, minZoom, maxZoom, pageSpacing);

        // Determine the maximum width.
        for (final PageSize pageSize : pageSizes) {
            if (pageSize.getWidth() > contentWidth) {
                contentWidth = pageSize.getWidth();
            }
        }

        contentWidth = 1.f * contentWidth;
        scrollX = (viewWidth - (int) contentWidth) / 2;

        final int pageCount = document.getPageCount();
        pageOffsets = new int[pageCount];
        pageOffsets[0] = 0;

        for (int i = 1; i < pageCount; i++) {
            pageOffsets[i] = pageOffsets[i - 1] + pageSizes.get(i - 1).getHeight() + pageSpacing;
        }

        targetContentHeight = contentHeight = (pageOffsets[pageCount - 1] + pageSizes.get(pageCount - 1).getHeight()) * 1.f;
        targetContentWidth = contentWidth;
    }

    @Override
    public final void scrollToPage(final int pageIndex, final boolean scrollAnimated) {
        // getPageY includes scrollY, so scrolling by −targetY from scrollY ends with the page's
        // top at the view's top: an unscrolled top of 1840 leaves scrollY at −1840.
        final int targetY = getPageY(pageIndex);

        scroller.forceFinished(true);
        scroller.startScroll(scrollX, scrollY, 0, -targetY, scrollAnimated ? 200 : 0);

        ViewUtils.postInvalidateCompat(documentView);
    }

    @Override
    public final int getPageX(final int pageIndex) {
        // Centers the zoomed page within the content width, never with a negative offset, then
        // adds the horizontal scroll.
        final float pageWidth = pageSizes.get(pageIndex).getWidth() * zoomScale;
        return (int) Math.max((contentWidth - pageWidth) / 2.f, 0) + scrollX;
    }

    @Override
    public final int getPageY(final int pageIndex) {
        // Example: zoomScale 2, page 2 with base top 1840 and spacing 20 gives (1840 − 40)·2 + 40
        // = 3640 before scrollY is added.
        return (int) ((pageOffsets[pageIndex] - pageSpacing * pageIndex) * zoomScale +
               pageIndex * pageSpacing) + scrollY;
    }

    @Override
    public final int getMinScrollX() {
        // Content wider than the view can scroll from view − content up to 0; narrower content can
        // move between 0 and its spare width.
        return Math.min(0, viewWidth - (int) contentWidth);
    }

    @Override
    public final int getMaxScrollX() {
        return Math.max(0, viewWidth - (int) contentWidth);
    }

    @Override
    public final int getMinScrollY() {
        // Content taller than the view scrolls between view − content and 0; shorter content has
        // both limits at half the spare height, holding it centered.
        return (int) (contentHeight > viewHeight ? viewHeight - contentHeight
                                                 : 1f * (viewHeight - contentHeight) / 2);
    }

    @Override
    public final int getMaxScrollY() {
        return (int) (contentHeight > viewHeight ? 0 : 1f * (viewHeight - contentHeight) / 2);
    }

    @Override
    public final int getPageAt(final int scrollX, final int scrollY) {
        // Returns the page whose range from its top to the next page's top contains the view's
        // vertical center; a center above page 0 gives 0, and one past every boundary gives the
        // last page.
        final int centerY = scrollY + viewHeight / 2;

        if (centerY < getPageY(0)) {
            return 0;
        }

        final int pagesCount = pageOffsets.length;

        for (int i = 0; i < pagesCount - 1; i++) {
            final int currentPageY = getPageY(i);
            final int currentPageNextY = getPageY(i + 1);

            if (currentPageY <= centerY && centerY < currentPageNextY) {
                return i;
            }
        }

        return pageOffsets.length - 1;
    }

    @Override
    public final boolean scrollBy(final int dX, final int dY) {
        // Zero-duration scroll that cancels any running fling; deltas are negated because
        // scrollX/scrollY move the content, not the viewport.
        scroller.forceFinished(true);

        // Ignore horizontal scrolling on diagonal gestures while the content fits into the view width.
        final int newDX = (dX != 0 && dY != 0 && viewWidth >= contentWidth) ? 0 : dX;

        scroller.startScroll(scrollX, scrollY, -newDX, -dY, 0);
        ViewUtils.postInvalidateCompat(documentView);

        return true;
    }

    @Override
    public final boolean fling(int vX, int vY) {
        scroller.forceFinished(true);

        // Velocities are negated and halved; each bound allows 200 px of overshoot. When the
        // content fits the width, the x range collapses to scrollX.
        if (viewWidth > contentWidth) { // The content fits into the view width.
            // Allow flinging in only one direction at a time.
            if (vX != 0 && vY != 0) {
                vX = 0;
            }
            scroller.fling(scrollX, scrollY, -vX / 2, -vY / 2, scrollX, scrollX, getMinScrollY() - 200, getMaxScrollY() + 200);
        } else {
            scroller.fling(scrollX, scrollY, -vX / 2, -vY / 2, getMinScrollX() - 200, getMaxScrollX() + 200, getMinScrollY() - 200, getMaxScrollY() + 200);
        }

        ViewUtils.postInvalidateCompat(documentView);

        return true;
    }

    @Override
    public final boolean handleTap(final int x, final int y) {
        // The superclass gets the tap first; this zoom runs only when it does not handle it.
        if (super.handleTap(x, y)) {
            // Tap handled by zoom, no need to do anything else.
            return true;
        }

        if (zoomScale != baseZoom) { //User is currently zoomed in, so zoom out
            // Try to zoom back to x-coordinate, but keep horizontal centering
            final int startX = (viewWidth - (int) (contentWidth / zoomScale)) / 2;
            final int endX = startX + (int) (contentWidth / zoomScale);

            final int targetX = ZoomHelper.calculateFocusPoint(startX, endX, scrollX, scrollX + (int) contentWidth);

            scrollHelper.animateZoom(targetX, y, zoomScale, baseZoom);
        } else { //User is not zoomed in, so zoom to point they tapped on
            final float scaleFactor = 2.5f;
            final float targetZoom = zoomScale * scaleFactor;
            // Same 2.5x tap zoom as the paged mode, with scrollX as the margin; the tap's y is
            // used unchanged.
            final float studioTapAdjustment = targetZoom / (targetZoom - 1.0f);

            final int leftBound = (int) (scrollX * studioTapAdjustment);
            final int rightBound = viewWidth - leftBound;

            final int targetX;
            if (leftBound >= rightBound) {
                targetX = viewWidth / 2;
            } else {
                targetX = ClampUtils.clamp(x, leftBound, rightBound);
            }

            scrollHelper.animateZoom(targetX, y, zoomScale, targetZoom);
        }

        return true;
    }

    @Override
    public final boolean beginScale(final int x, final int y) {
        scrolling = true;
        targetScrollX = x;
        targetScrollY = y;
        // Passing −viewHeight/2 + y makes getPageAt test the focus y itself instead of the view
        // center, so targetPage is the page under the fingers.
        targetPage = getPageAt(0, -viewHeight / 2 + y);
        return true;
    }

    @Override
    public final boolean zoomByScale(final float scaleFactor, final int scaleX, final int scaleY) {
        scrolling = true;
        final float newZoom = ClampUtils.clamp(scaleFactor * zoomScale, minZoom, maxZoom);
        if (newZoom == zoomScale) {
            return true;
        }

        final float ratio = newZoom / zoomScale;
        zoomScale = newZoom;

        contentWidth *= ratio;
        // Only page heights scale: 3 pages, spacing 20, height 2840 and ratio 2 give (2840 − 40)·2
        // + 40 = 5640.
        contentHeight = (contentHeight - (documentView.getPageCount() - 1) * pageSpacing) * ratio + (documentView.getPageCount() - 1) * pageSpacing;

        final int scrollX = (targetScrollX - this.scrollX);
        final int scrollY = (targetScrollY - this.scrollY);

        // Page spacing doesn't scale, so it is excluded from the zoom ratio.
        final int spacingOffset = this.targetPage * pageSpacing;

        final int dx = scrollX - (int) (scrollX * ratio);
        // The spacing above the focus page is kept out of the scaling: focus 1000 px below scrollY
        // on page 2 with spacing 20 and ratio 2 moves to 960·2 + 40 = 1960, so dy = −960.
        final int dy = scrollY - (int) ((scrollY - spacingOffset) * ratio + spacingOffset);

        scroller.forceFinished(true);
        scroller.startScroll(this.scrollX, this.scrollY, dx, dy, 0);

        // Every attached page is measured and laid out again at the new zoomScale.
        final int childCount = documentView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final PageLayout layout = documentView.getChildPageLayout(i);
            measurePage(layout);
            layoutPage(layout);
            layout.updateView(false);
            ViewUtils.postInvalidateCompat(documentView);
        }

        return true;
    }

    @Override
    public final void centerVertically() {
        // If the content is smaller than the viewport, we center it on the screen.
        if (contentWidth <= viewWidth) {
            // Only the horizontal position is recentered, with a 200 ms animation, and only when
            // it differs from the current one.
            final int newScrollX = (viewWidth - (int) contentWidth) / 2;
            if (newScrollX != this.scrollX) {
                scroller.forceFinished(true);
                scroller.startScroll(this.scrollX, this.scrollY, newScrollX - this.scrollX, 0, 200);
                ViewUtils.postInvalidateCompat(documentView);
            }
        }
    }
}
