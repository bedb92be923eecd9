package com.pspdfkit.framework.views.document.manager;

import com.pspdfkit.framework.utilities.ClampUtils;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.document.DocumentView;

/**
 * Scroll manager that navigates pages alongside each other and snaps to nice locations.
 */

public final class PagedScrollManager extends BasePageScrollManager {

    // x value for a page in the scroller. Page width and spacing are taken into account.
    private int[] pageOffsets;

    private boolean atLeftEdge;
    private boolean atRightEdge = false;

    /**
     * Constructor.
     */
    public PagedScrollManager(DocumentView documentView, int viewWidth, int viewHeight, float minZoom, float maxZoom, int pageSpacing) {
        super(documentView, viewWidth, viewHeight, minZoom, maxZoom, pageSpacing);

        // Pre calculate x values for pages.
        int pageCount = document.getPageCount();
        pageOffsets = new int[pageCount];
        pageOffsets[0] = 0;
        for (int i = 1; i < pageCount; i++) {
            // Each page slot is one full view width plus spacing, independent of page size.
            pageOffsets[i] = pageOffsets[i - 1] + viewWidth + pageSpacing;
        }

        setCurrentPage(currentPage);
    }

    @Override
    public final int getPageX(int position) {
        int pageWidth = (int) (pageSizes.get(position).getWidth() * baseZoom);
        int pageOffsetX;
        // Pages before the current one sit at their right-most valid offset, ready to slide in
        // from the left.
        if (position < currentPage && currentPage != -1) {
            // Try to move the page as far away in the direction of its target page.
            if (viewWidth > pageWidth) {
                pageOffsetX = (viewWidth - pageWidth) / 2;
            } else {
                pageOffsetX = viewWidth - pageWidth;
            }
        } else if (position == currentPage) {
            // Position from view scrolling.
            pageOffsetX = this.pageOffsetX;
        } else {
            // Center the page.
            pageOffsetX = Math.max((viewWidth - pageWidth) / 2, 0);
        }
        // The base slot offset plus the offset within the slot gives the page's x position.
        return pageOffsets[position] + pageOffsetX;
    }

    @Override
    public final int getPageBaseX(int position) {
        return pageOffsets[position];
    }

    @Override
    public final int getMaxScrollX() {
        int lastPage = document.getPageCount() - 1;
        return pageOffsets[lastPage];
    }

    @Override
    public final int getMaxScrollY() {
        return 0;
    }

    @Override
    public final int getPageAt(int x, int y) {
        x += viewWidth / 2;
        int pageNumber = currentPage;
        // Returns the slot containing x; a position past every slot falls back to the last page.
        for (int i = 0, len = pageOffsets.length; i < len; i++) {
            // Last page.
            if (i == len - 1) {
                pageNumber = i;
            } else if (pageOffsets[i] <= x && x < pageOffsets[i + 1]) {
                // Right at edge of current page.
                return i;
            }
        }
        return pageNumber;
    }

    @Override
    public final boolean stopFling() {
        super.stopFling();

        // Stop any ongoing scroll.
        scroller.forceFinished(true);

        // At right or left page edge, with overscroll.
        atLeftEdge = pageOffsetX >= 0;
        // Record whether the page is at an edge, so further drags in that direction switch pages
        // instead of panning.
        atRightEdge = (int) (pageSizes.get(currentPage).getWidth() * zoom) + pageOffsetX <= viewWidth;

        return true;
    }

    @Override
    public final int getPageBaseY(int position) {
        // Pages are ignored when scrolling.
        return 0;
    }

    @Override
    public final boolean scrollBy(int x, int y) {
        // The page pans unless it is at an edge and the drag moves past that edge, or scrolling is
        // disabled; if page changes are not allowed, it always pans.
        if ((!((atLeftEdge && x < 0) || (atRightEdge && x > 0)) && canScroll) || !snapCurrentPage(false)) {
            // Don't scroll along an axis on which the page fits into the view.
            int maxHeight = (int) (pageSizes.get(currentPage).getHeight() * zoom);
            int maxWidth = (int) (pageSizes.get(currentPage).getWidth() * zoom);
            if (maxHeight < viewHeight) {
                y = 0;
            }
            if (maxWidth < viewWidth) {
                x = 0;
            }
            scroller.startScroll(pageOffsetX, pageOffsetY, -x, -y, 0);
        } else {
            // Move between pages.
            overScroller.startScroll(documentView.getScrollX(), documentView.getScrollY(), x, y, 0);
        }
        ViewUtils.postInvalidateCompat(documentView);
        return true;
    }

    @Override
    public final boolean fling(int x, int y) {
        if ((!((atLeftEdge && x < 0) || (atRightEdge && x > 0)) && canScroll) || !snapCurrentPage(false)) {
            // Stop any ongoing scroll.
            scroller.forceFinished(true);

            // Don't scroll vertically for pages that fit on the screen.
            // Don't scroll horizontally for pages that fit on the screen.
            int maxHeight = (int) (pageSizes.get(currentPage).getHeight() * zoom);
            int maxWidth = (int) (pageSizes.get(currentPage).getWidth() * zoom);
            if (maxHeight < viewHeight) {
                y = 0;
            }
            if (maxWidth < viewWidth) {
                x = 0;
            }
            scroller.fling(pageOffsetX, pageOffsetY, -x, -y, getLowerBoundX() - 200, getUpperBoundX() + 200, getLowerBoundY() - 200, getUpperBoundY() + 200);
        } else {
            // Move to the neighbouring page in the fling direction.
            int currentPage = this.getPageAt(savedScrollX, this.savedScrollY);
            int delta = (int) Math.signum(x);
            int targetPage = ClampUtils.clamp(currentPage + delta, 0, document.getPageCount() - 1);
            // This scrolls the document view so the neighbouring page's slot starts at its left
            // edge; Math.signum maps any velocity to a step of -1, 0 or +1.
            int scrollTarget = pageOffsets[targetPage] - documentView.getScrollX();
            overScroller.startScroll(documentView.getScrollX(), documentView.getScrollY(), scrollTarget, 0, 200);
        }
        ViewUtils.postInvalidateCompat(documentView);
        return true;
    }
}
