/*
 * Lays pages out in one left-to-right row as a zoomable strip, whose position is the shared
 * scrollX/scrollY offset added to every page coordinate. The constructor sizes the strip from the
 * page sizes and precomputes each page's unzoomed left edge. getPageX and getPageY turn those
 * edges into current view positions using zoomScale and the scroll offset. The gesture methods
 * only start the inherited Scroller or zoom helper and invalidate the view. The inherited frame
 * update then copies the scroller position, or clamps it against the min/max scroll bounds defined
 * here. Page spacing is never scaled by zoom; only page widths and heights are.
 */
package com.pspdfkit.framework.views.document.manager;

import com.pspdfkit.document.PageSize;
import com.pspdfkit.framework.utilities.ClampUtils;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.utils.ZoomScrollHelper;

/**
 * Default scroll manager that scrolls horizontally.
 */

public final class HorizontalScrollManager extends ZoomableScrollManager {


    // x value for a page in the scroller. Page width and spacing are taken into account.
    private int[] pageOffsets;

    /**
     * Constructor.
     */
    public HorizontalScrollManager(DocumentView documentView, int viewWidth, int viewHeight, float minZoom, float maxZoom, int pageSpacing) {
        super(documentView, viewWidth, viewHeight, minZoom, maxZoom, pageSpacing);

        // Set up content measurements.
        for (PageSize pageSize : pageSizes) {
            // Content height is the tallest page's height, and getPageY centers shorter pages
            // inside it.
            if (pageSize.getHeight() > contentHeight) {
                contentHeight = pageSize.getHeight();
            }
        }

        // Center scroller in document.
        scrollY = -((int) contentHeight - viewHeight) / 2;
        // Pre calculate x values for pages.
        int pageCount = document.getPageCount();
        // scrollY above centers the strip vertically: content 800 tall in a 1000 view gives
        // scrollY 100. The offsets are unzoomed left edges: widths 600 and 500 with spacing 20
        // give 0, 620 and 1140. Index 0 is written unconditionally, which requires at least one
        // page.
        pageOffsets = new int[pageCount];
        pageOffsets[0] = 0;
        for (int i = 1; i < pageCount; i++) {
            pageOffsets[i] = pageOffsets[i - 1] + pageSizes.get(i - 1).getWidth() + pageSpacing;
        }
        int lastPage = pageCount - 1;
        // The base-zoom content size is kept so updateLayout can restore it when zoom snaps back
        // to baseZoom. Content width is the last page's right edge.
        targetContentHeight = contentHeight;
        targetContentWidth = contentWidth = (pageOffsets[lastPage] + pageSizes.get(lastPage).getWidth()) * 1;
    }

    @Override
    public final void scrollToPage(int page, boolean animated) {
        int pageOffsetX = getPageX(page);

        scroller.forceFinished(true);
        // The delta is minus the page's current view x, so the page's left edge ends at x 0. A
        // non-animated scroll uses duration 0 and takes effect on the next animation update.
        scroller.startScroll(scrollX, scrollY, -pageOffsetX, 0, animated ? 200 : 0);
        ViewUtils.postInvalidateCompat(documentView);
    }

    @Override
    public final int getPageX(int position) {
        // Only the page widths in the offset are scaled, not the spacing. Page 2 with widths 600,
        // spacing 20 and zoom 2 has offset 1240, giving (1240 - 40) * 2 + 40 = 2440 plus scrollX.
        return (int) ((pageOffsets[position] - position * pageSpacing) * zoomScale + position * pageSpacing) + scrollX;
    }

    @Override
    public final int getPageY(int position) {
        // Center vertically.
        float pageHeight = pageSizes.get(position).getHeight() * zoomScale;
        // The gap is split evenly above and below: content 800 and a page 600 tall give 100. The
        // offset is clamped at 0 so the tallest page is never moved up.
        int offset = (int) (Math.max((contentHeight - pageHeight) / 2.0f, 0));
        return scrollY + offset;
    }

    @Override
    public final int getMinScrollX() {
        // When content is wider than the view, x ranges from viewWidth - contentWidth up to 0.
        // Otherwise min and max are both half the gap, which pins it centered: view 1000 and
        // content 600 give 200 for both.
        return (int) (contentWidth > viewWidth ? viewWidth - contentWidth : (viewWidth - contentWidth) / 2.0f);
    }

    @Override
    public final int getMaxScrollX() {
        return (int) (contentWidth > viewWidth ? 0.0f : (viewWidth - contentWidth) / 2.0f);
    }

    @Override
    public final int getMinScrollY() {
        // When content is taller than the view, y ranges from viewHeight - contentHeight up to 0;
        // when it fits, y ranges from 0 up to the leftover gap.
        return Math.min(0, (viewHeight - (int) contentHeight));
    }

    @Override
    public final int getMaxScrollY() {
        return Math.max(0, (viewHeight - (int) contentHeight));
    }

    @Override
    public final int getPageAt(int x, int y) {
        // Half the view width is added so the caller's x is measured from the view center;
        // updateScrollAnimation passes (0, 0) to find the centered page. y is ignored.
        x += viewWidth / 2;
        if (x < getPageX(0)) {
            return 0;
        }
        for (int i = 0, len = pageOffsets.length; i < len - 1; i++) {
            // Page is between left and right edge of page.
            if (getPageX(i) <= x && x < getPageX(i + 1)) {
                return i;
            }
        }
        // Bounds, just return the last page.
        return pageOffsets.length - 1;
    }

    @Override
    public final boolean scrollBy(int x, int y) {
        // Stop any ongoing fling.
        scroller.forceFinished(true);

        // Ignore the vertical part of diagonal scrolls if the content fits the viewport height.
        if (x == 0 || y == 0 || viewHeight < contentHeight) {
            // Distances are negated to turn gesture distance into a change of content offset.
            // Duration 0 makes the jump apply on the next animation update.
            scroller.startScroll(scrollX, scrollY, -x, -y, 0);
        } else {
            scroller.startScroll(scrollX, scrollY, -x, 0, 0);
        }
        ViewUtils.postInvalidateCompat(documentView);
        return true;
    }

    @Override
    public final boolean fling(int x, int y) {
        // Stop any ongoing scroll.
        scroller.forceFinished(true);

        if (viewHeight > contentHeight) {
            if (x != 0 && y != 0) {
                // Ignore the vertical part of diagonal flings if the content fits the viewport height.
                y = 0;
            }
            // Velocities are halved and negated. The x bounds reach 200 px past the scroll limits
            // as overscroll, which the frame update clamps back once scrolling stops or is
            // interrupted. Fixing the y bounds at scrollY locks vertical motion while the content
            // fits.
            scroller.fling(scrollX, scrollY, -x / 2, -y / 2, getMinScrollX() - 200, getMaxScrollX() + 200, scrollY, scrollY);
        } else {
            scroller.fling(scrollX, scrollY, -x / 2, -y / 2, getMinScrollX() - 200, getMaxScrollX() + 200, getMinScrollY() - 200, getMaxScrollY() + 200);
        }
        ViewUtils.postInvalidateCompat(documentView);
        return true;
    }

    @Override
    public final boolean handleTap(int x, int y) {
        if (super.handleTap(x, y)) {
            return true;
        }

        // Any zoom other than base animates back to baseZoom, keeping the tap x and fitting the
        // vertical position. At base zoom it zooms in 2.5 times instead.
        if (zoomScale != baseZoom) {
            // Scroll to correct top/bottom position on tap.
            int top = (viewHeight - (int) (contentHeight / zoomScale)) / 2;
            int bottom = top + (int) (contentHeight / zoomScale);
            scrollHelper.animateZoom(x, ZoomScrollHelper.fitRange(top, bottom, scrollY, scrollY + (int) contentHeight), zoomScale, baseZoom);
        } else {
            // Scroll to correct y position, zoom in to 2.5x
            float scaleTarget = zoomScale * 2.5f;
            // For scrollY 100 at zoom 1, the target scale is 2.5 and topTarget is 100 * 2.5 / 1.5
            // = 166. The tap y is clamped between that and viewHeight - 166, falling back to the
            // view center when that range is empty.
            int topTarget = (int) ((scrollY) * (scaleTarget / (scaleTarget - 1.0f)));
            int bottomTarget = viewHeight - topTarget;
            y = topTarget >= bottomTarget ? viewHeight / 2 : ClampUtils.clamp(y, topTarget, bottomTarget);
            scrollHelper.animateZoom(x, y, zoomScale, scaleTarget);
        }
        return true;
    }

    @Override
    public final boolean beginScale(int centerX, int centerY) {
        // Records the focus point and the page under it, which zoomByScale uses on every step.
        // getPageAt adds half the view width, so passing centerX - viewWidth / 2 tests centerX
        // itself.
        scrolling = true;
        targetScrollX = centerX;
        targetScrollY = centerY;
        targetPage = getPageAt(-viewWidth / 2 + centerX, 0);
        return true;
    }

    @Override
    public final boolean zoomByScale(float scale, int centerX, int centerY) {
        scrolling = true;

        // Clamp zoom scale.
        float newZoomScale = ClampUtils.clamp(scale * zoomScale, minZoom, maxZoom);
        // A scale left unchanged by clamping, at min or max zoom, leaves the state as it is.
        if (newZoomScale == zoomScale) {
            return true;
        }

        float scaleChange = newZoomScale / zoomScale;

        // Move content size before scroll.
        zoomScale = newZoomScale;
        // Only page widths scale, and spacing stays fixed, matching getPageX. Three 400-wide pages
        // with spacing 20 give 1240, which at a scale change of 2 becomes 1200 * 2 + 40 = 2440.
        contentWidth = (contentWidth - (documentView.getPageCount() - 1) * pageSpacing) * scaleChange + (documentView.getPageCount() - 1) * pageSpacing;
        contentHeight *= scaleChange;

        // Scroll to target page.
        centerX = targetScrollX - scrollX;
        centerY = targetScrollY - scrollY;
        int targetOffset = targetPage * pageSpacing;

        //noinspection SuspiciousNameCombination
        scroller.forceFinished(true);
        // The x delta keeps the focus point in place while zooming. It leaves targetPage *
        // pageSpacing out of the scaling, because the spacing before the target page does not
        // grow. The y delta scales the focus distance directly.
        scroller.startScroll(scrollX, scrollY, centerX - (int) ((centerX - targetOffset) * scaleChange + targetOffset), centerY - (int) (centerY * scaleChange), 0);

        // Update and invalidate all pages on the root view.
        final int childCount = documentView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final PageLayout page = documentView.getChildPageLayout(i);

            // Set up page.
            measurePage(page);
            layoutPage(page);
            // Children are measured and laid out again at the new zoom on every scale step, with
            // updateView(false); updateLayout uses true.
            page.updateView(false);
            ViewUtils.postInvalidateCompat(page);
        }

        return true;
    }

    @Override
    public final void centerVertically() {
        // Only applies when content fits vertically. The target leaves equal gaps above and below,
        // the middle of the vertical scroll range, and is animated over 200 ms.
        if (contentHeight > viewHeight) {
            return;
        }
        int scrollTargetY = (viewHeight - (int) contentHeight) / 2;
        if (scrollTargetY != scrollY) {
            scroller.forceFinished(true);
            scroller.startScroll(scrollX, scrollY, 0, scrollTargetY - scrollY, 200);
            ViewUtils.postInvalidateCompat(documentView);
        }
    }
}
