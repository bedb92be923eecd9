/*
 * RxJava action that ignores its event and deselects the controller's annotations without
 * requesting the duplication bar.
 */
package com.pspdfkit.framework.views.page;

import rx.functions.Action1;

public final class DeselectAnnotationsAction implements Action1 {
    final AnnotationController controller;

    public DeselectAnnotationsAction(final AnnotationController controller) {
        this.controller = controller;
    }

    @Override
    public final void call(final Object event) {
        controller.deselectAnnotations(false);
    }
}
