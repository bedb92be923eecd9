/*
 * Paged vertical mode: each page gets a slot one view height tall, plus spacing, stacked at
 * pageTops, and the base class positions and zooms the current page inside its slot. stopFling
 * records at gesture start whether the page shows its top or bottom edge. scrollBy and fling then
 * either move the document view toward the neighbouring slot, when pushing past that edge or when
 * the view is off its slot and the page is already snapped, or pan the zoomed page within its
 * slot. The constructor ends with setCurrentPage, which starts on page 0.
 */
package com.pspdfkit.framework.views.document.manager;

import com.pspdfkit.framework.utilities.ClampUtils;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.document.DocumentView;

/**
 * Handles vertical paged scrolling, showing one page per screen.
 */
public final class VerticalPagedScrollManager extends BasePageScrollManager {

    // Whether the current page was at its top or bottom edge when the gesture started.
    private boolean isAtTop;
    private boolean isAtBottom = false;

    /**
     * The y-coordinates of the page tops.
     */
    private int[] pageTops;

    public VerticalPagedScrollManager(final DocumentView documentView, final int viewWidth, final int viewHeight, final float minZoom,
                           final float maxZoom, final int pageSpacing) {
        super(documentView, viewWidth, viewHeight, minZoom, maxZoom, pageSpacing);

        final int pageCount = document.getPageCount();

        pageTops = new int[pageCount];
        pageTops[0] = 0;

        for (int i = 1; i < pageCount; i++) {
            pageTops[i] = pageTops[i - 1] + viewHeight + pageSpacing;
        }

        // currentPage is still -1 here, which setCurrentPage maps to page 0 while setting up its
        // offsets and layout.
        setCurrentPage(currentPage);
    }

    @Override
    public final int getPageY(final int pageIndex) {
        final int pageHeight = (int) (pageSizes.get(pageIndex).getHeight() * baseZoom);

        final int pageOffset;
        // Pages before the current page are centered if they fit into the view, else bottom-aligned.
        if (pageIndex < currentPage && currentPage != -1) {
            // Example: a 1200 px page in a 1000 px view gets offset −200, so its bottom meets the
            // view's bottom; pages after the current one are centered or top-aligned.
            pageOffset = (viewHeight > pageHeight) ? (viewHeight - pageHeight) / 2 :
                            viewHeight - pageHeight;
        } else if (pageIndex == currentPage) {
            pageOffset = pageOffsetY;
        } else {
            pageOffset = Math.max((viewHeight - pageHeight) / 2, 0);
        }

        return pageTops[pageIndex] + pageOffset;
    }

    @Override
    public final int getPageBaseY(final int pageIndex) {
        return pageTops[pageIndex];
    }

    @Override
    public final int getPageBaseX(final int pageIndex) {
        return 0;
    }

    @Override
    public final int getMaxScrollX() {
        return 0;
    }

    @Override
    public final int getMaxScrollY() {
        final int pagesCount = document.getPageCount();
        // The view can scroll no further than the top of the last slot.
        return pageTops[pagesCount - 1];
    }

    @Override
    public final int getPageAt(final int scrollX, final int scrollY) {
        // Finds the slot containing the view's vertical center: scrollY 1020 with view 1000 and
        // spacing 20 gives center 1520, which is page 1; when no earlier slot matches, the last
        // page is returned.
        final int centerY = scrollY + viewHeight / 2;
        int targetPage = currentPage;
        final int pagesCount = pageTops.length;

        for (int i = 0; i < pagesCount; i++) {
            if (i == pagesCount - 1) {
                targetPage = i;
                break;
            }

            if (pageTops[i] <= centerY && centerY < pageTops[i + 1]) {
                targetPage = i;
                break;
            }
        }

        return targetPage;
    }

    @Override
    public final boolean stopFling() {
        super.stopFling();

        scroller.forceFinished(true);
        // Example: view 1000, zoomed page 1500 and pageOffsetY −500 give isAtBottom, since −500 +
        // 1500 ≤ 1000.
        isAtTop = pageOffsetY >= 0;
        isAtBottom = pageOffsetY + (int) (pageSizes.get(currentPage).getHeight() * zoom) <= viewHeight;

        return true;
    }

    @Override
    public final boolean scrollBy(final int dX, final int dY) {
        // Moves the view itself only when the page is already snapped, and the drag pushes past a
        // recorded edge or the view is off its slot; otherwise it pans the page, locking any axis
        // on which the page fits the view.
        if (((isAtTop && dY < 0) || (isAtBottom && dY > 0)
            || !canScroll) && snapCurrentPage(false)) {
            overScroller.startScroll(documentView.getScrollX(), documentView.getScrollY(), dX, dY, 0);

        } else {
            final int pageHeight = (int) (pageSizes.get(currentPage).getHeight() * zoom);
            final int pageWidth = (int) (pageSizes.get(currentPage).getWidth() * zoom);
            final int newDY = pageHeight < viewHeight ? 0 : dY;
            final int newDX = pageWidth < viewWidth ? 0 : dX;
            // Offsets move opposite to the drag, so the deltas are negated, unlike the view scroll
            // above.
            scroller.startScroll(pageOffsetX, pageOffsetY, -newDX, -newDY, 0);
        }
        ViewUtils.postInvalidateCompat(documentView);

        return true;
    }

    @Override
    public final boolean fling(int vX, int vY) {
        if (((isAtTop && vY < 0) || (isAtBottom && vY > 0)
            || !canScroll) && snapCurrentPage(false)) {
            final int pagesCount = document.getPageCount();
            // +/- 1 depending on scroll direction.
            final int newPage = (int) Math.signum(vY) + getPageAt(savedScrollX, savedScrollY);
            final int pageNumber = ClampUtils.clamp(newPage, 0, pagesCount - 1);
            final int scrollY = pageTops[pageNumber] - documentView.getScrollY();
            overScroller.startScroll(documentView.getScrollX(), documentView.getScrollY(), 0, scrollY, 200);
        } else {
            scroller.forceFinished(true);

            final int pageHeight = (int) (pageSizes.get(currentPage).getHeight() * zoom);
            final int pageWidth = (int) (pageSizes.get(currentPage).getWidth() * zoom);
            final int newVY = pageHeight < viewHeight ? 0 : vY;
            final int newVX = pageWidth < viewWidth ? 0 : vX;
            // Otherwise the page is flung within its offset bounds with 200 px of overshoot; axes
            // on which the page fits the view get zero velocity.
            scroller.fling(pageOffsetX, pageOffsetY, -newVX, -newVY, getLowerBoundX() - 200, getUpperBoundX() + 200, getLowerBoundY() - 200, getUpperBoundY() + 200);
        }
        ViewUtils.postInvalidateCompat(documentView);

        return true;
    }
}
