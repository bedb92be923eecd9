package com.pspdfkit.listeners;

import android.view.View;

/**
 * Told when one of the viewer's views is shown or hidden.
 */
public interface OnVisibilityChangedListener {

    void onShow(View view);

    void onHide(View view);
}
