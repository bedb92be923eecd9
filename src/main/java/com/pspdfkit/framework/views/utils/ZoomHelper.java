/*
 * Animates a zoom from one level to another around a fixed focus point. Each animation frame
 * applies only the change since the previous frame to the scroll manager. The sequence is
 * beginScale at the start, then zoomByScale and updateScrollAnimation on each frame, then
 * updateLayout when the animation ends. Starting a new zoom cancels the running one first.
 * calculateFocusPoint supplies the focus that makes one range land exactly on another, which
 * animateZoomToRect uses to fit a rectangle.
 */
package com.pspdfkit.framework.views.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;

import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.document.manager.BasePageScrollManager;
import com.pspdfkit.framework.views.document.manager.ScrollManager;

/**
 * Animates zoom changes of a scroll manager around a fixed focus point in view coordinates.
 */
public class ZoomHelper {

    /**
     * Milliseconds.
     */
    private static final long DEFAULT_DURATION = 250;

    private final DocumentView documentView;
    private final ScrollManager scrollManager;
    private ValueAnimator animator;

    /** True while a zoom animation runs. */
    public boolean isAnimating;

    /**
     * Public entry for page scroll managers; it casts to ScrollManager only so the call picks the
     * protected constructor.
     */
    public ZoomHelper(DocumentView documentView, BasePageScrollManager scrollManager) {
        this(documentView, (ScrollManager) scrollManager);
    }

    protected ZoomHelper(DocumentView documentView, ScrollManager scrollManager) {
        this.documentView = documentView;
        this.scrollManager = scrollManager;
    }

    /**
     * Returns the point that stays in place while the range currentStart..currentEnd is scaled
     * onto start..end; equal lengths (no scaling) give the middle of the target range.
     */
    public static int calculateFocusPoint(int start, int end, int currentStart, int currentEnd) {
        // Ratio of target length to current length; for example, current 50..150 and target 0..200
        // give 2.
        final float ratio = (end - start) / (float) (currentEnd - currentStart);
        // With a ratio of 1 the formula below would divide by zero, so the middle of the target
        // range is used instead.
        if (Math.abs(1 - ratio) < 0.0001f) {
            return (start + end) / 2;
        }
        // This solves start = f + (currentStart - f) * ratio for f. For 50..150 onto 0..200 it
        // gives (0 - 100) / (1 - 2) = 100, and point 100 stays put while 50 moves to 0 and 150
        // moves to 200.
        return (int) ((start - currentStart * ratio) / (1 - ratio));
    }

    public void animateZoom(int focusX, int focusY, float fromZoom, float toZoom) {
        animateZoom(focusX, focusY, fromZoom, toZoom, DEFAULT_DURATION);
    }

    /** Zooms so that targetRect (view coordinates) fills currentRect. */
    public void animateZoomToRect(RectF currentRect, RectF targetRect, float zoom, long duration) {
        // The smaller of the two axis ratios is used, so the whole target fits inside currentRect
        // on both axes. A 500 px wide target in a 1000 px wide view, with the height ratio at
        // least 2, doubles the zoom.
        final float ratio = Math.min(currentRect.width() / targetRect.width(), currentRect.height() / targetRect.height());
        // Here the target rect is the range being scaled onto the current one. Current 0..1000 and
        // target 250..750 give focus 500.
        final int focusX = calculateFocusPoint((int) currentRect.left, (int) currentRect.right, (int) targetRect.left, (int) targetRect.right);
        final int focusY = calculateFocusPoint((int) currentRect.top, (int) currentRect.bottom, (int) targetRect.top, (int) targetRect.bottom);
        animateZoom(focusX, focusY, zoom, zoom * ratio, duration);
    }

    private void animateZoom(final int focusX, final int focusY, final float fromZoom, final float toZoom, long duration) {
        // Cancelling runs the old animation's end listener, which clears isAnimating and the
        // animator field. Both are set again just below, so this cancel must come first.
        if (animator != null) {
            animator.cancel();
        }
        isAnimating = true;
        // The scale is begun once, at the fixed focus, before any frame is applied.
        scrollManager.beginScale(focusX, focusY);
        animator = ValueAnimator.ofFloat(fromZoom, toZoom);
        animator.setDuration(duration);
        // The zoom changes fast at first and slows towards toZoom.
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Each listener starts from fromZoom, so the first frame's step is relative to the
            // starting zoom.
            float lastZoom = fromZoom;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float zoom = (float) animation.getAnimatedValue();
                // The ratio to the previous frame is applied, not the absolute zoom. The ratios
                // multiply out to toZoom / fromZoom in total; for example, 1 to 1.5 to 2 gives
                // steps of 1.5 and 1.333.
                scrollManager.zoomByScale(zoom / lastZoom, focusX, focusY);
                scrollManager.updateScrollAnimation();
                lastZoom = zoom;
                documentView.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                animator = null;
                // The layout is updated once at the end, not on every frame.
                scrollManager.updateLayout();
                documentView.invalidate();
            }
        });
        animator.start();
    }
}
