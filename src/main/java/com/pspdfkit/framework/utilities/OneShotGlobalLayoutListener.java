package com.pspdfkit.framework.utilities;

import android.view.View;
import android.view.ViewTreeObserver;

public final class OneShotGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final View mView;

    final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    /**
     * Build a new one shot listener for the given view.
     *
     * @param view The view this listener is waiting for.
     * @param onGlobalLayoutListener A global layout listener to call when the layout is eventually done.
     */
    public OneShotGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        mView = view;
        mOnGlobalLayoutListener = onGlobalLayoutListener;
    }

    @Override
    public final void onGlobalLayout() {
        // Unregisters first so the wrapped callback runs only once, even if it triggers another
        // layout pass.
        ViewUtils.removeGlobalLayoutListenerCompat(mView.getViewTreeObserver(), this);
        mOnGlobalLayoutListener.onGlobalLayout();
    }
}
