/*
 * Gives the zoomable scroll managers a ZoomHelper of their own, and offers the focus-point
 * calculation and the rectangle zoom under the names fitRange and animateToRect.
 */
package com.pspdfkit.framework.views.utils;

import android.graphics.RectF;

import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.document.manager.ZoomableScrollManager;

/**
 * The {@link ZoomHelper} of the zoomable (continuous) scroll managers.
 */
public final class ZoomScrollHelper extends ZoomHelper {

    /**
     * Goes through the protected constructor of ZoomHelper, which accepts any ScrollManager.
     */
    public ZoomScrollHelper(DocumentView documentView, ZoomableScrollManager scrollManager) {
        super(documentView, scrollManager);
    }

    /**
     * Same result as calculateFocusPoint; for example, fitRange(0, 200, 50, 150) returns 100.
     */
    public static int fitRange(int start, int end, int rangeStart, int rangeEnd) {
        return calculateFocusPoint(start, end, rangeStart, rangeEnd);
    }

    public void animateToRect(RectF currentRect, RectF targetRect, float zoom, long duration) {
        animateZoomToRect(currentRect, targetRect, zoom, duration);
    }
}
