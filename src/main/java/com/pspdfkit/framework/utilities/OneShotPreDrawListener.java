package com.pspdfkit.framework.utilities;

import android.view.View;
import android.view.ViewTreeObserver;

public final class OneShotPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    final View mView;

    final ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;

    /**
     * Build a new one shot listener for the given view.
     *
     * @param view The view this listener is waiting for.
     * @param onPreDrawListener A pre draw listener to call when the draw is eventually done.
     */
    public OneShotPreDrawListener(View view, ViewTreeObserver.OnPreDrawListener onPreDrawListener) {
        mView = view;
        mOnPreDrawListener = onPreDrawListener;
    }

    @Override
    public final boolean onPreDraw() {
        // Removes itself before delegating, so the wrapped listener runs at most once even if it
        // throws or asks for another draw.
        mView.getViewTreeObserver().removeOnPreDrawListener(this);
        // The wrapped listener's return value decides whether this draw goes ahead.
        return mOnPreDrawListener.onPreDraw();
    }
}
