/*
 * Shows one page at a time: the document view's own scroll position picks a page slot, and a
 * separate pair of offsets positions and zooms only the current page inside that slot. Two
 * animators split the work: overScroller moves the document view between slots (getPageBaseX/Y)
 * and is applied through documentView.scrollTo in updateScrollAnimation, while scroller drives
 * pageOffsetX/Y, which layoutPage turns into the child's bounds. Only currentPage uses zoom; every
 * other page is sized at baseZoom and centered, and setCurrentPage resets zoom and lays out the
 * previous page again. Slot positions, page lookup, scroll limits and gesture scrolling are left
 * to subclasses and return zero or false here. updateScrollAnimation is expected to run every
 * animation frame, and it switches currentPage once the view has settled on another page's slot.
 */
package com.pspdfkit.framework.views.document.manager;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.OverScroller;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;

import com.pspdfkit.document.PageSize;
import com.pspdfkit.framework.utilities.ClampUtils;
import com.pspdfkit.framework.utilities.MatrixUtils;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.utils.ZoomHelper;

/**
 * Handles page coordinates and scrolling for paged scrolling.
 */
public abstract class BasePageScrollManager extends BasePageSizeManager {

    /**
     * Moves the whole document view between page slots; its values are clamped and applied with
     * documentView.scrollTo.
     */
    protected OverScroller overScroller;
    /**
     * Moves only the current page's offsets; its values are copied into pageOffsetX/Y in
     * updateScrollAnimation.
     */
    protected Scroller scroller;

    /**
     * Top-left of the current page relative to its slot, in view pixels; negative when the zoomed
     * page is larger than the view and panned.
     */
    protected int pageOffsetX;
    protected int pageOffsetY;

    /**
     * Applies only to currentPage; getZoom, getPageWidth and getPageHeight return baseZoom results
     * for every other page.
     */
    protected float zoom;
    /**
     * -1 until setCurrentPage runs, which maps -1 to page 0.
     */
    protected int currentPage = -1;
    /**
     * Set by stopFling when a gesture starts and cleared by resetScrollState or handleTap; while
     * it is set, centerVertically does nothing.
     */
    protected boolean isGestureActive = false;
    /**
     * True while a pinch is in progress or a zoom animation runs; it lets updateScrollAnimation
     * apply offsets without clamping them to the page bounds.
     */
    protected boolean isScrolling = false;
    /**
     * Result of the last snapCurrentPage check: true only when the page was already centered on
     * its fitting axes and not below base zoom.
     */
    protected boolean shouldSnap = true;
    /**
     * True only when the view scroll exactly matches the current slot; while false, taps are
     * ignored and scroller values are not applied.
     */
    protected boolean canScroll = true;

    // Last touch coordinates that are used when zooming back to the base zoom.
    protected int touchX;
    protected int touchY;
    // Animates zoom changes.
    protected ZoomHelper zoomHelper;

    /**
     * Cached layout of the current page, refreshed by stopFling and setCurrentPage and fetched
     * lazily when null.
     */
    protected PageLayout currentLayout;
    /**
     * View scroll at gesture start; subclasses use it in fling to find the page the gesture began
     * on.
     */
    protected int savedScrollX;
    protected int savedScrollY;

    /**
     * Both animators use linear interpolation; the zoom helper receives this manager to drive zoom
     * changes.
     */
    public BasePageScrollManager(final DocumentView documentView, final int viewWidth, final int viewHeight, final float minZoom,
                                 final float maxZoom, final int pageSpacing) {
        super(documentView, viewWidth, viewHeight, minZoom, maxZoom, pageSpacing);

        final Context context = documentView.getContext();
        overScroller = new OverScroller(context, new LinearInterpolator());
        scroller = new Scroller(context, new LinearInterpolator());
        zoomHelper = new ZoomHelper(documentView, this);
    }

    // Scroll Manager Methods

    @Override
    public final boolean isScrolling() {
        return isScrolling;
    }

    /**
     * Scaling starts only when the view already sits exactly on the current slot; otherwise this
     * returns false and isScrolling stays false, without starting any alignment animation.
     */
    @Override
    public final boolean beginScale(final int x, final int y) {
        isScrolling = alignPageScroll(currentPage, false);
        touchX = x;
        touchY = y;
        return isScrolling;
    }

    @Override
    public final boolean zoomByScale(final float scaleFactor, final int scaleX, final int scaleY) {
        isScrolling = true;
        // When clamping leaves the zoom unchanged, the gesture is still reported as handled but
        // nothing is laid out or scrolled.
        final float newZoom = ClampUtils.clamp(scaleFactor * zoom, minZoom, maxZoom);
        if (newZoom == zoom) {
            return true;
        }

        final float ratio = newZoom / zoom;
        zoom = newZoom;

        // The focus point is made relative to the page origin so the offset can move by how far
        // that point shifts: a focus 200 px into the page with ratio 1.5 lands at 300, so dx =
        // -100 and the page moves 100 px left, keeping the point under the fingers.
        final int scrollX = (scaleX - pageOffsetX);
        final int scrollY = (scaleY - pageOffsetY);

        final int dx = scrollX - (int) (scrollX * ratio);
        final int dy = scrollY - (int) (scrollY * ratio);

        // The page is measured again because getPageWidth/Height now read the new zoom.
        if (currentLayout == null) {
            currentLayout = documentView.getPageLayout(currentPage);
        }
        if (currentLayout != null) {
            measurePage(currentLayout);
            layoutPage(currentLayout);
            currentLayout.updateView(false);
            ViewUtils.postInvalidateCompat(documentView);
        }

        // Zero-duration scroll; the offsets take effect on the next updateScrollAnimation frame.
        scroller.startScroll(pageOffsetX, pageOffsetY, dx, dy, 0);
        return true;
    }

    @Override
    public final void updateLayout() {
        // Ends scaling first so that centerVertically lets snapCurrentPage start its animations.
        isScrolling = false;
        if (currentLayout != null) {
            currentLayout.updateView(true);
        }
        centerVertically();
    }

    @Override
    public final void centerVertically() {
        // Despite its name, this forces the view onto the slot of the page under the scroll
        // position with a 200 ms overScroller animation, and snaps the page offsets only when no
        // scaling is in progress.
        if (isGestureActive) return;

        int page = getPageAt(documentView.getScrollX(), documentView.getScrollY());
        canScroll = alignPageScroll(page, true);
        shouldSnap = snapCurrentPage(!isScrolling);
    }

    @Override
    public final boolean handleTap(final int x, final int y) {
        // Taps count only when the view sits exactly on a slot.
        if (!canScroll) {
            return false;
        }

        isGestureActive = false;

        // First check if the user tapped a text block we can zoom to.
        // Otherwise, check if we're zoomed in yet.
        // If so, zoom out.
        // If not, zoom to touch-point by calculating the center offset and letting
        // the zoom helper animate to the new position.
        final PageLayout layout = documentView.getPageLayout(currentPage);
        // Tap-to-text zoom is tried only at base zoom; the tap is converted from view coordinates
        // to page-local coordinates using the scroll position and the page position.
        if (layout != null && zoom == baseZoom) {
            final int interactionX = documentView.getScrollX() + x - getPageX(currentPage);
            final int interactionY = documentView.getScrollY() + y - getPageY(currentPage);
            final RectF textRect = layout.getTextRectAt(interactionX, interactionY);
            if (textRect != null) {
                // Perform zoom-to-word-rect animation.
                scrollToRectInView(textRect, currentPage);
                return true;
            }
        }

        // The target focus comes from comparing the page's centered extent at baseZoom with its
        // current zoomed extent.
        if (zoom != baseZoom) { //The user is currently zoomed in, so zoom out
            // Unscaled size of the current page; the zoomed extent is this times zoom.
            final int width = pageSizes.get(currentPage).getWidth();
            final int height = pageSizes.get(currentPage).getHeight();

            final int currentPosX = pageOffsetX;
            final int currentPosY = pageOffsetY;

            // Example: view width 1000 and page width 600 at baseZoom 1 give startX 200 and endX
            // 800.
            final int startX = (int) ((viewWidth - width * baseZoom) / 2);
            final int startY = (int) ((viewHeight - height * baseZoom) / 2);
            final int endX = (int) (startX + width * baseZoom);
            final int endY = (int) (startY + height * baseZoom);
            final int currentEndX = (int) (currentPosX + width * zoom);
            final int currentEndY = (int) (currentPosY + height * zoom);

            final int targetX = ZoomHelper.calculateFocusPoint(startX, endX, currentPosX, currentEndX);

            // If the page's height is larger than the display height then we don't center it when zooming out
            // but instead keep the position relative to the touched location.
            final int targetY = height * baseZoom <= viewHeight ? ZoomHelper.calculateFocusPoint(startY, endY, currentPosY, currentEndY) : y;

            zoomHelper.animateZoom(targetX, targetY, zoom, baseZoom);
        } else { //The user is not zoomed in, so zoom to point they tapped on.

            // Zooms in by a fixed 2.5x. The adjustment is t/(t−1): from zoom 1 the target is 2.5,
            // so the factor is 2.5/1.5 ≈ 1.67, and a 60 px page margin gives bounds 100 and
            // viewWidth − 100 that limit the focus point.
            final float scaleFactor = 2.5f;
            final float targetZoom = zoom * scaleFactor;
            final float studioTapAdjustment = targetZoom / (targetZoom - 1.f);

            final int leftBound = (int) (pageOffsetX * studioTapAdjustment);
            final int rightBound = viewWidth - leftBound;

            // When the bounds cross, as with a large margin, the view center is used instead of
            // the tap.
            final int targetX = leftBound >= rightBound
                                ? viewWidth / 2 : ClampUtils.clamp(x, leftBound, rightBound);

            final int topBound = (int) (pageOffsetY * studioTapAdjustment);
            final int bottomBound = viewHeight - topBound;
            final int targetY = topBound >= bottomBound
                                ? viewHeight / 2 : ClampUtils.clamp(y, topBound, bottomBound);

            zoomHelper.animateZoom(targetX, targetY, zoom, targetZoom);
        }

        return true;
    }

    @Override
    public final void smoothScrollTo(final int x, final int y, final int duration) {
        // Moves the page offsets by (viewWidth/2 − x, viewHeight/2 − y), so the given view point
        // ends up at the view center after the animation.
        scroller.startScroll(pageOffsetX, pageOffsetY, -x + viewWidth / 2, -y + viewHeight / 2, duration);
        ViewCompat.postInvalidateOnAnimation(documentView);
    }

    @Override
    public final void zoomByFactor(final int x, final int y, final int pageIndex, final float factor, final long duration) {
        // The factor is relative to the current zoom, so 2 doubles whatever zoom is active.
        zoomToPoint(x, y, pageIndex, zoom * factor, duration);
    }

    @Override
    public final void zoomToPoint(final int x, final int y, final int pageIndex, final float targetZoom, final long duration) {
        int delay = 0;
        // On another page, the view jumps there without animation and the zoom is computed 500 ms
        // later, after the switch has been drawn.
        if (currentPage != pageIndex) {
            scrollToPage(pageIndex, false);
            delay = 500;
        }

        documentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                final PointF point = new PointF(x, y);
                // The page-space point is mapped into view coordinates with the page matrix.
                MatrixUtils.mapPoint(point, getPageMatrix(pageIndex, null));
                final float newDisplayZoom = targetZoom / zoom;

                // The target rect is the view size divided by the zoom ratio, centered on the
                // point: targetZoom 3 at zoom 1.5 gives ratio 2, so a rect half the view's width
                // and height.
                final int targetWidth = (int) (viewWidth / newDisplayZoom);
                final int targetHeight = (int) (viewHeight / newDisplayZoom);

                final RectF targetRect = new RectF(point.x - targetWidth / 2, point.y - targetHeight / 2, point.x + targetWidth / 2,
                                                   point.y + targetHeight / 2);

                // Scroll to rect.
                scrollToRect(targetRect, pageIndex, duration);
            }
        }, delay);
    }

    @Override
    public final void zoomToRect(final RectF rect, final int pageIndex, final long duration) {
        int delay = 0;
        // Same page switch and 500 ms delay as zoomToPoint, after which the page-space rect is
        // mapped into view coordinates.
        if (currentPage != pageIndex) {
            scrollToPage(pageIndex, false);
            delay = 500;
        }

        documentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Map rectangle to target.
                final RectF targetRect = new RectF();
                MatrixUtils.mapRectTo(rect, targetRect, getPageMatrix(pageIndex, null));
                scrollToRect(targetRect, pageIndex, duration);
            }
        }, delay);
    }

    @Override
    protected final void scrollToRect(final RectF targetRect, final int pageIndex, long duration) {
        // Animates from the full view to the target rect; the passed rect is shifted in place by
        // the page offsets.
        final RectF currentRect = new RectF(0, 0, viewWidth, viewHeight);

        // Calculate the absolute position of the target rect.
        targetRect.left += pageOffsetX;
        targetRect.right += pageOffsetX;
        targetRect.top += pageOffsetY;
        targetRect.bottom += pageOffsetY;

        zoomHelper.animateZoomToRect(currentRect, targetRect, zoom, duration);
    }


    @Override
    protected final void scrollToRectInView(final RectF targetRect, final int pageIndex) {
        // The rect is shifted by the page offsets into view coordinates before the focus point is
        // computed against the full view.
        final int startX = (int) targetRect.left + pageOffsetX;
        final int endX = (int) targetRect.right + pageOffsetX;
        final int startY = (int) targetRect.top + pageOffsetY;
        final int endY = (int) targetRect.bottom + pageOffsetY;

        final int currentPosX = 0;
        final int currentPosY = 0;
        final int currentEndX = viewWidth;
        final int currentEndY = viewHeight;

        final int targetX = ZoomHelper.calculateFocusPoint(startX, endX, currentPosX, currentEndX);
        final int targetY = ZoomHelper.calculateFocusPoint(startY, endY, currentPosY, currentEndY);

        // Chooses the zoom at which the rect's width fills the view width: zoom 1, view 1000 and
        // rect width 250 give 4.
        final float targetZoom = zoom * viewWidth / targetRect.width();

        zoomHelper.animateZoom(targetX, targetY, zoom, targetZoom);
    }

    // Scrolling and Scaling

    @Override
    public boolean stopFling() {
        // Called when a touch begins: halts any slot animation and records the layout and view
        // scroll that later gesture callbacks use.
        isGestureActive = true;
        overScroller.forceFinished(true);
        currentLayout = documentView.getPageLayout(currentPage);
        savedScrollX = documentView.getScrollX();
        savedScrollY = documentView.getScrollY();
        return true;
    }

    @Override
    public final void resetScrollState(final boolean gestureEnded) {
        if (gestureEnded) {
            // isScrolling stays true while the zoom helper is animating, so its offsets are not
            // clamped mid-animation.
            if (!zoomHelper.isAnimating) {
                isScrolling = false;
            }
            isGestureActive = false;
        }
    }

    @Override
    public boolean scrollBy(final int dX, final int dY) {
        // no-op
        return false;
    }

    @Override
    public boolean fling(final int vX, final int vY) {
        // no-op
        return false;
    }

    protected final int getLowerBoundY() {
        // Vertical offset range of the current page: a 1500 px zoomed page in a 1000 px view
        // allows −500..0, an 800 px page allows 0..200.
        final int pageHeight = (int) (pageSizes.get(currentPage).getHeight() * zoom);
        return Math.min(viewHeight - pageHeight, 0);
    }

    protected final int getUpperBoundY() {
        final int pageHeight = (int) (pageSizes.get(currentPage).getHeight() * zoom);
        return Math.max(viewHeight - pageHeight, 0);
    }

    protected final int getLowerBoundX() {
        // Horizontal counterpart of the vertical bounds, built the same way from the zoomed page
        // width.
        final int pageWidth = (int) (pageSizes.get(currentPage).getWidth() * zoom);
        return Math.min(viewWidth - pageWidth, 0);
    }

    protected final int getUpperBoundX() {
        final int pageWidth = (int) (pageSizes.get(currentPage).getWidth() * zoom);
        return Math.max(viewWidth - pageWidth, 0);
    }

    @Override
    public final boolean updateScrollAnimation() {
        // Runs in three phases: apply any slot animation, switch pages once the view sits on
        // another slot, then apply page-offset animation.
        documentView.prepareScrollUpdate();
        if (overScroller.computeScrollOffset()) {
            // View scroll is clamped to 0..getMaxScrollX/Y, and listeners are told which page is
            // under the new position.
            final int destX = ClampUtils.clamp(overScroller.getCurrX(), 0, getMaxScrollX());
            final int destY = ClampUtils.clamp(overScroller.getCurrY(), 0, getMaxScrollY());
            documentView.scrollTo(destX, destY);
            final int targetPage = getPageAt(destX, destY);
            documentView.onPageScrolled(targetPage);
            return true;
        }

        // Check whether the view is aligned to the page under the current scroll position.
        final int newPage = getPageAt(documentView.getScrollX(), documentView.getScrollY());
        canScroll = alignPageScroll(newPage, false);
        // After switching pages this frame returns false; the invalidation triggers another frame
        // that handles the new page.
        if (canScroll && currentPage != newPage) {
            // Update page and re-request draw invalidation.
            setCurrentPage(newPage);
            ViewUtils.postInvalidateCompat(documentView);
            return false;
        }

        // Page offsets move only while the view sits exactly on a slot.
        final boolean shouldScroll = scroller.computeScrollOffset() && canScroll;
        if (shouldScroll) {
            // While scaling, the offsets are not clamped to the page bounds.
            if (isScrolling) {
                pageOffsetX = scroller.getCurrX();
                pageOffsetY = scroller.getCurrY();
            } else {
                pageOffsetX = ClampUtils.clamp(scroller.getCurrX(), getLowerBoundX(), getUpperBoundX());
                pageOffsetY = ClampUtils.clamp(scroller.getCurrY(), getLowerBoundY(), getUpperBoundY());
            }

            // Only lay out the current page, without measuring it again.
            if (currentLayout == null) {
                // A freshly fetched layout is not laid out until the next frame.
                currentLayout = documentView.getPageLayout(currentPage);
            } else {
                layoutPage(currentLayout);
            }
        }

        return shouldScroll;
    }

    /**
     * Returns true only when the view scroll equals the page's slot position exactly; with force,
     * a mismatch also starts a 200 ms overScroller animation to the slot.
     */
    private boolean alignPageScroll(final int page, final boolean force) {
        final int startX = documentView.getScrollX();
        final int startY = documentView.getScrollY();

        final int targetX = getPageBaseX(page);
        final int targetY = getPageBaseY(page);

        final int dX = targetX - startX;
        final int dY = targetY - startY;

        if (dX != 0 || dY != 0) {
            if (force) {
                overScroller.startScroll(startX, startY, dX, dY, 200);
                ViewUtils.postInvalidateCompat(documentView);
            }
            return false;
        }
        return true;
    }

    /**
     * Works out where the current page should sit: centered on each axis where it fits, e.g. a 800
     * px wide page in a 1000 px view gives snappedX 100, otherwise at its present offset. Returns
     * true only when it is already there; forceScroll decides whether a mismatch also starts an
     * animation.
     */
    protected final boolean snapCurrentPage(final boolean forceScroll) {
        final int pageWidth = (int) (pageSizes.get(currentPage).getWidth() * zoom);
        final int pageHeight = (int) (pageSizes.get(currentPage).getHeight() * zoom);
        int snappedX = pageOffsetX;
        int snappedY = pageOffsetY;

        if (pageWidth <= viewWidth) { // Center on the x-axis
            snappedX = (viewWidth - pageWidth) / 2;
        }
        if (pageHeight <= viewHeight) { // Center on the y-axis
            snappedY = (viewHeight - pageHeight) / 2;
        }

        // A zoom more than 0.01 below base zoom is undone by animating back to baseZoom around the
        // last touch point, instead of moving offsets.
        if (zoom + 0.01f < baseZoom) {
            if (forceScroll) {
                zoomHelper.animateZoom(touchX, touchY, zoom, baseZoom);
                ViewUtils.postInvalidateCompat(documentView);
            }
            return false;
        }

        if (pageOffsetX == snappedX && pageOffsetY == snappedY) {
            return true;
        } else {
            if (forceScroll) {
                final int scrollX = snappedX - pageOffsetX;
                final int scrollY = snappedY - pageOffsetY;
                scroller.startScroll(pageOffsetX, pageOffsetY, scrollX, scrollY, 200);
                ViewUtils.postInvalidateCompat(documentView);
            }
            return false;
        }
    }

    // Page Coordinates

    @Override
    public final void measurePage(final PageLayout layout) {
        // Exact measure specs make the current page measure at zoom and other pages at baseZoom.
        final int pageIndex = layout.getState().pageIndex;
        final int pageWidth = getPageWidth(pageIndex);
        final int pageHeight = getPageHeight(pageIndex);
        layout.measure(View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.EXACTLY));
    }

    @Override
    public final void layoutPage(final PageLayout layout) {
        // Bounds come from getPageX/Y, so the current page is placed by its offsets and the others
        // are centered in their slots.
        final int pageIndex = layout.getState().pageIndex;
        final int left = getPageX(pageIndex);
        final int top = getPageY(pageIndex);
        final int pageWidth = getPageWidth(pageIndex);
        final int pageHeight = getPageHeight(pageIndex);
        final int right = left + pageWidth;
        final int bottom = top + pageHeight;
        layout.layout(left, top, right, bottom);
    }

    @Override
    public final void goToPage(final int pageIndex) {
        // Animates only for jumps of up to two pages: 3 to 5 animates, 3 to 6 jumps.
        final boolean shouldAnimate = Math.abs(pageIndex - currentPage) <= 2;
        scrollToPage(pageIndex, shouldAnimate);
    }

    @Override
    public final void scrollToPage(final int pageIndex, final boolean shouldAnimate) {
        // setCurrentPage runs first, so zoom and offsets are already reset before the slot check.
        setCurrentPage(pageIndex);
        final boolean didAlign = alignPageScroll(pageIndex, false);

        if (!didAlign) {
            // Starts from the overScroller's last position, not the view scroll; a duration of 0
            // makes the jump apply on the next frame.
            final int scrollX = overScroller.getCurrX();
            final int scrollY = overScroller.getCurrY();

            final int targetX = ClampUtils.clamp(getPageBaseX(pageIndex), 0, getMaxScrollX());
            final int targetY = ClampUtils.clamp(getPageBaseY(pageIndex), 0, getMaxScrollY());

            overScroller.startScroll(scrollX, scrollY, targetX - scrollX, targetY - scrollY, shouldAnimate ? 200 : 0);
            ViewUtils.postInvalidateCompat(documentView);
        } else {
            // Already on the slot, so only the page offsets are animated into place.
            snapCurrentPage(true);
        }
    }

    @Override
    public final int getCurrentPage() {
        return currentPage;
    }

    /**
     * Uses zoom only for the current page and baseZoom for all others; the result is truncated to
     * whole pixels.
     */
    private int getPageWidth(final int pageIndex) {
        if (pageIndex == currentPage) {
            return (int) (pageSizes.get(pageIndex).getWidth() * zoom);
        } else {
            return (int) (pageSizes.get(pageIndex).getWidth() * baseZoom);
        }
    }

    @Override
    public final int getPageHeight(final int pageIndex) {
        if (pageIndex == currentPage) {
            return (int) (pageSizes.get(pageIndex).getHeight() * zoom);
        } else {
            return (int) (pageSizes.get(pageIndex).getHeight() * baseZoom);
        }
    }

    @Override
    public int getPageAt(final int scrollX, final int scrollY) {
        // no-op
        return 0;
    }

    @Override
    public int getPageX(final int pageIndex) {
        // Non-current pages are centered horizontally at baseZoom, never with a negative offset:
        // view 1000 and page width 600 at baseZoom 1 give offset 200.
        final int pageWidth = pageSizes.get(pageIndex).getWidth();

        final int pageOffset;
        if (pageIndex == currentPage) {
            pageOffset = pageOffsetX;
        } else {
            pageOffset = (int) Math.max((viewWidth - pageWidth * baseZoom) / 2.f, 0);
        }

        return getPageBaseX(pageIndex) + pageOffset;
    }

    @Override
    public int getPageY(final int pageIndex) {
        // Vertical counterpart of getPageX, centering non-current pages in the view height.
        final int pageHeight = pageSizes.get(pageIndex).getHeight();

        final int pageOffset;
        if (pageIndex == currentPage) {
            pageOffset = pageOffsetY;
        } else {
            pageOffset = (int) Math.max((viewHeight - pageHeight * baseZoom) / 2.f, 0);
        }

        return getPageBaseY(pageIndex) + pageOffset;
    }

    public int getPageBaseX(final int pageIndex) {
        // no-op
        return 0;
    }

    public int getPageBaseY(final int pageIndex) {
        // no-op
        return 0;
    }

    @Override
    public final PageSize getPageSize(final int pageIndex) {
        return pageSizes.get(pageIndex);
    }

    @Override
    public final float getZoom(final int pageIndex) {
        // Matches the sizing rule used by getPageWidth and getPageHeight.
        if (currentPage == pageIndex) {
            return zoom;
        } else {
            return baseZoom;
        }
    }

    @Override
    public int getMaxScrollX() {
        // no-op
        return 0;
    }

    @Override
    public int getMaxScrollY() {
        // no-op
        return 0;
    }

    protected final void setCurrentPage(final int newPage) {
        // Zoom is reset before the offsets are computed, and the offsets are computed while
        // currentPage still holds the old page: a different page gets its centered base-zoom
        // offset, while choosing the same page again keeps its current offsets.
        final int pageIndex = newPage == -1 ? 0 : newPage;
        zoom = baseZoom;
        pageOffsetX = getPageX(pageIndex) - getPageBaseX(pageIndex);
        pageOffsetY = getPageY(pageIndex) - getPageBaseY(pageIndex);
        currentPage = pageIndex;

        // Measure and lay out the previous current page again, since its zoom was reset.
        if (currentLayout != null && currentLayout.getState() != null) {
            measurePage(currentLayout);
            layoutPage(currentLayout);
        }
        // The new page's layout is cached after currentPage changes, for later zoom and scroll
        // frames.
        currentLayout = documentView.getPageLayout(currentPage);
    }
}
