/*
 * RxJava predicate that passes only text-selected events whose selection lies on the page given at
 * construction.
 */
package com.pspdfkit.framework.views.page;

import com.pspdfkit.events.Events;

import rx.functions.Func1;

public final class TextSelectionPageFilter implements Func1 {
    final PageLayout layout;
    final int pageNumber;

    public TextSelectionPageFilter(PageLayout pageLayout, int page) {
        layout = pageLayout;
        pageNumber = page;
    }

    @Override
    public final Object call(Object value) {
        boolean matches = true;
        Events.OnTextSelected event = ((Events.OnTextSelected) value);
        int selectionPage = event.selection.page;
        // Example: with pageNumber 3, a selection on page 3 returns true and one on page 4 returns
        // false.
        if (selectionPage != pageNumber) {
            matches = false;
        }

        return matches;
    }
}
