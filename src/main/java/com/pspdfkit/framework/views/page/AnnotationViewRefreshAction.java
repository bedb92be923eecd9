/*
 * Action that PageLayout.onAnnotationUpdated attaches to the annotation reload for ink and
 * free-text annotations; on each loaded list it refreshes the editor's views of the updated
 * annotation, ignoring the list itself.
 */
package com.pspdfkit.framework.views.page;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.framework.views.annotations.AnnotationView;

import rx.functions.Action1;

final class AnnotationViewRefreshAction implements Action1 {
    final PageLayout layout;
    final Annotation annotation;

    AnnotationViewRefreshAction(PageLayout pageLayout, Annotation updatedAnnotation) {
        layout = pageLayout;
        annotation = updatedAnnotation;
    }

    @Override
    public final void call(Object annotations) {
        for (AnnotationView annotationView : layout.pageEditor.getAnnotationViews()) {
            // Views are matched by object number rather than by instance, so a view holding
            // another object for the same annotation is still refreshed, and every matching view
            // is refreshed.
            if (annotationView.getAnnotation().getObjectNumber() == annotation.getObjectNumber()) {
                annotationView.refresh();
            }
        }
    }
}
