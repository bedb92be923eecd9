/*
 * RxJava predicate that passes only annotation-update events whose page number equals the page
 * given at construction.
 */
package com.pspdfkit.framework.views.page;

import com.pspdfkit.events.Events;

import rx.functions.Func1;

public final class AnnotationPageFilter implements Func1 {
    final PageLayout layout;
    final int pageNumber;

    public AnnotationPageFilter(PageLayout pageLayout, int page) {
        layout = pageLayout;
        pageNumber = page;
    }

    @Override
    public final Object call(Object value) {
        // The cast throws ClassCastException for any other event type, so upstream must emit only
        // OnAnnotationUpdated events.
        return ((Events.OnAnnotationUpdated) value).pageNumber == pageNumber;
    }
}
