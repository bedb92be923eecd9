package com.pspdfkit.framework.views.document.manager;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.PageLayout;

/**
 * Handles scrolling for the DocumentView.
 */

public abstract class ScrollManager {

    protected final PSPDFDocument document;
    protected final DocumentView documentView;

    // Size of the view.
    protected final int viewWidth;
    protected final int viewHeight;
    // Base zoom value for scales.
    protected final float baseZoom;
    // Minimum allowed zoom value.
    protected final float minZoom;
    // Maximum allowed zoom value.
    protected final float maxZoom;
    // Spacing between pages, in interface pixels.
    protected final int pageSpacing;

    /**
     * Constructor.
     */
    public ScrollManager(DocumentView documentView, int viewWidth, int viewHeight, float baseZoom, float minZoom, float maxZoom, int pageSpacing) {
        assert documentView.getDocument() != null; // Document view should *always* have a document.
        this.documentView = documentView;
        this.document = documentView.getDocument();

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // The baseZoom argument is ignored; base zoom is always 1.
        this.baseZoom = 1f;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pageSpacing = pageSpacing;
    }

    // Public Interface

    // Raw dimensions

    /**
     * Gets the base zoom from the scroller.
     */
    final public float getBaseZoom() {
        return baseZoom;
    }

    /**
     * Gets the minimum zoom we can zoom out to.
     */
    final public float getMinZoom() {
        return minZoom;
    }

    /**
     * Gets the maximum zoom we can zoom in to.
     */
    final public float getMaxZoom() {
        return maxZoom;
    }

    /**
     * Returns a transformation matrix that will map PDF coordinates to screen coordinates on the given page.
     */
    public final Matrix getPageMatrix(int position, Matrix outMatrix) {
        // Map point data to screen data.
        Matrix matrix;
        if (outMatrix != null) {
            matrix = outMatrix;
            matrix.reset();
        } else {
            matrix = new Matrix();
        }

        // Our page start's in the lower left corner. The axis are also scaled and need to be flipped.
        int pageHeight = getPageHeight(position);
        // The scale is the ratio of on-screen page height to PDF page height; for example, 1000
        // pixels over 792 points gives about 1.26.
        float sx = (float) getPageHeight(position) / document.getPageSize(position).getHeight();
        // PDF has its origin at the bottom left with y pointing up, so y is negated and then
        // shifted down by the page height.
        matrix.setScale(sx, -sx);
        matrix.postTranslate(0, pageHeight);

        return matrix;
    }

    /**
     * Gets the page that is currently in view.
     */
    public abstract int getCurrentPage();

    /**
     * Gets the current height of the page at position.
     */
    public abstract int getPageHeight(int position);

    // Scrolling

    /**
     * Scroll to a page.
     *
     * @param position Page position in the document.
     * @param animated Should the scroll be animated?
     */
    public abstract void scrollToPage(int position, boolean animated);

    /**
     * Smoothly scroll the document so that the desired point becomes the center of the view.
     */
    public abstract void smoothScrollTo(int scrollX, int scrollY, int duration);

    // Zooming

    /**
     * Zoom onto the passed page by the passed factor.
     *
     * @param screenX  The X location on the page.
     * @param screenY  The Y location on the page.
     * @param position The page position in the document.
     * @param steps    The factor the current zoom is multiplied by.
     */
    public abstract void zoomByFactor(int screenX, int screenY, int position, float steps, long animationDuration);

    /**
     * Zoom to a specific point and position for a page. The point passed as a view coordinate in screen space.
     *
     * @param screenX  The x view coordinate.
     * @param screenY  The y view coordinate.
     * @param position The page position.
     * @param scale    The scale to zoom to.
     */
    public abstract void zoomToPoint(int screenX, int screenY, int position, float scale, long duration);

    /**
     * Zoom to the desired target rect on a page.
     *
     * @param targetRect the target area to zoom to (in PDF point coordinates).
     * @param position   the page position in the document.
     */
    public abstract void zoomToRect(RectF targetRect, int position, long duration);

    /**
     * Measures a page so that it fits into the scroller.
     */
    public abstract void measurePage(PageLayout page);

    /**
     * Layouts a page so that it fits into the scroller.
     */
    public abstract void layoutPage(PageLayout page);

    /**
     * Gets the current zoom used to display the page.
     */
    public abstract float getZoom(int position);

    /**
     * Handles scroll gestures.
     */
    public abstract boolean scrollBy(final int distanceX, final int distanceY);

    /**
     * Goes to the page at the given position.
     */
    public abstract void goToPage(int position);

    /**
     * Called when a fling gesture is detected.
     */
    public abstract boolean fling(int velocityX, int velocityY);

    /**
     * Stops the ongoing fling.
     */
    public abstract boolean stopFling();

    /**
     * Reset internal state after the gesture ends.
     */
    public abstract void resetScrollState(boolean userEnded);

    /**
     * Called when the user taps on the view.
     *
     * @return True if the tap event was handled by the scroll manager.
     */
    public abstract boolean handleTap(int screenX, int screenY);

    /**
     * Prepare for a new scale gesture.
     */
    public abstract boolean beginScale(int fromLeft, int fromTop);

    /**
     * Performs a scale/zoom with the given focus coordinate.
     */
    public abstract boolean zoomByScale(float scale, int fromLeft, int fromTop);

    /**
     * Updates the scroller position with actual positions if a scroll animation is in progress.
     *
     * @return true if a scroll animation is in progress and views should be updated.
     */
    public abstract boolean updateScrollAnimation();

    /**
     * Updates the layout of the pages.
     */
    public abstract void updateLayout();

    /**
     * Checks if the view is in a scroll or zoom animation.
     */
    public abstract boolean isScrolling();

    /**
     * Gets the position of a page inside the DocumentView.
     */
    public abstract int getPageX(int position);

    /**
     * Gets the position of a page inside the DocumentView.
     */
    public abstract int getPageY(int position);

    /**
     * Gets the page at the given location.
     */
    public abstract int getPageAt(int screenX, int screenY);

    /**
     * Gets the page size of a specific position.
     */
    public abstract PageSize getPageSize(int position);

    /**
     * Gets the highest scroll value for x.
     */
    public abstract int getMaxScrollX();

    /**
     * Gets the highest scroll value for y.
     */
    public abstract int getMaxScrollY();

    /**
     * Center the view vertically.
     */
    public abstract void centerVertically();

    /**
     * Scroll to the relative rect on the page using the current view settings.
     */
    protected abstract void scrollToRectInView(RectF relativeRect, int position);

    /**
     * Scroll to the relative rect on the page.
     */
    protected abstract void scrollToRect(RectF relativeRect, int position, long duration);
}
