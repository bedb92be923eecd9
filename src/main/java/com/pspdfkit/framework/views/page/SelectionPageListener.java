/*
 * Handles selection events posted for any page. When the selected annotation is on another page,
 * this page's selection is cleared with the duplication bar requested. If reading the page throws
 * IllegalStateException, the selection is cleared without it.
 */
package com.pspdfkit.framework.views.page;

import com.pspdfkit.events.Events;

import rx.functions.Action1;

public final class SelectionPageListener implements Action1 {
    final AnnotationController controller;

    public SelectionPageListener(final AnnotationController controller) {
        this.controller = controller;
    }

    @Override
    public final void call(final Object event) {
        try {
            if (((Events.OnAnnotationSelected) event).annotation.getPageNumber() != controller.pageLayout.getState().pageIndex) {
                controller.deselectAnnotations(true);
            }
        } catch (IllegalStateException e) {
            controller.deselectAnnotations(false);
        }
    }
}
