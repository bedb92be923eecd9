/*
 * RxJava action that casts each event to an annotation-update event and passes its annotation to
 * PageLayout.onAnnotationUpdated for the stored layout, which reloads that page's annotations only
 * while a page is bound.
 */
package com.pspdfkit.framework.views.page;

import com.pspdfkit.events.Events;

import rx.functions.Action1;

public final class AnnotationUpdatedAction implements Action1 {
    final PageLayout layout;

    public AnnotationUpdatedAction(PageLayout pageLayout) {
        layout = pageLayout;
    }

    @Override
    public final void call(Object event) {
        Events.OnAnnotationUpdated updatedEvent = (Events.OnAnnotationUpdated) event;
        PageLayout.onAnnotationUpdated(layout, updatedEvent.annotation);
    }
}
