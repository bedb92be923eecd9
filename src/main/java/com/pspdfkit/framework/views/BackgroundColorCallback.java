/*
 * Overlay callback that, once run, sets the background of the controller's layout field to a
 * stored color; the views passed to run are not used.
 */
package com.pspdfkit.framework.views;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.pspdfkit.framework.views.document.DocumentView;

public final class BackgroundColorCallback implements DocumentOverlayController.OverlayCallback {

    final DocumentOverlayController controller;
    /**
     * Color int as taken by View.setBackgroundColor.
     */
    final int color;

    public BackgroundColorCallback(DocumentOverlayController controller, int color) {
        this.controller = controller;
        this.color = color;
    }

    @Override public void run(
            FrameLayout layout,
            EditText editText,
            View pageView,
            DocumentView documentView
    ) {
        // Set background color.
        controller.layout.setBackgroundColor(color);
    }
}
