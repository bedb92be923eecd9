package com.pspdfkit.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A rectangle in page coordinates together with where it lies on screen.
 */
public class PageRect {

    private final RectF pageRect = new RectF();
    private final RectF screenRect = new RectF();

    public PageRect() {
    }

    public PageRect(RectF pageRect) {
        set(pageRect);
    }

    public RectF getPageRect() {
        return pageRect;
    }

    public RectF getScreenRect() {
        return screenRect;
    }

    public void set(RectF pageRect) {
        this.pageRect.set(pageRect);
    }

    /**
     * Maps the page rectangle to the screen with the page's page-to-screen matrix.
     */
    public void updateDisplay(Matrix pageToScreen) {
        pageToScreen.mapRect(screenRect, pageRect);
    }
}
