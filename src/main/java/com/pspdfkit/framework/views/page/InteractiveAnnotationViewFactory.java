/*
 * Factory that updateNoteAnnotationView passes to the layout's annotation view pool through
 * obtain; create builds a new interactive annotation view on the layout's context.
 */
package com.pspdfkit.framework.views.page;

import com.pspdfkit.framework.views.annotations.InteractiveAnnotationView;
import com.pspdfkit.framework.views.utils.GestureListener;

final class InteractiveAnnotationViewFactory implements GestureListener.Factory {
    final PageLayout layout;

    InteractiveAnnotationViewFactory(PageLayout pageLayout) {
        layout = pageLayout;
    }

    @Override
    public final Object create() {
        return new InteractiveAnnotationView(layout.getContext());
    }
}
