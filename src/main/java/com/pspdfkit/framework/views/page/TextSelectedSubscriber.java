/*
 * Subscriber that shows the selection of each text-selected event on the stored layout through
 * PageLayout.showTextSelection, which updates an active selection handler or posts a command to
 * enter selection mode.
 */
package com.pspdfkit.framework.views.page;

import com.pspdfkit.events.Events;
import com.pspdfkit.framework.utilities.rx.ErrorLoggingSubscriber;

public final class TextSelectedSubscriber extends ErrorLoggingSubscriber {
    final PageLayout layout;

    public TextSelectedSubscriber(PageLayout pageLayout) {
        super();
        layout = pageLayout;
    }

    @Override
    public final void onNext(Object event) {
        Events.OnTextSelected selectedEvent = ((Events.OnTextSelected) event);
        PageLayout.showTextSelection(layout, selectedEvent.selection);
    }
}
