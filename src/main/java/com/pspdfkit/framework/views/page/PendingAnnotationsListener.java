/*
 * Counts down one addAnnotations call's pending views. Each view detaches its listener and leaves
 * the shared set when it reports ready. The stored callback runs once, when the set is empty and a
 * callback is assigned, and is then cleared.
 */
package com.pspdfkit.framework.views.page;

import com.pspdfkit.framework.views.annotations.AnnotationView;

final class PendingAnnotationsListener implements AnnotationView.OnReadyForDisplayListener {
    final AnnotationController.PendingAnnotations pending;

    PendingAnnotationsListener(final AnnotationController.PendingAnnotations pending) {
        this.pending = pending;
    }

    @Override
    public final void onReadyForDisplay(final AnnotationView view) {
        view.setOnReadyForDisplayCallback(null);
        pending.pendingViews.remove(view);
        if (pending.callback != null && pending.pendingViews.isEmpty()) {
            pending.callback.onReady();
            pending.callback = null;
        }
    }
}
