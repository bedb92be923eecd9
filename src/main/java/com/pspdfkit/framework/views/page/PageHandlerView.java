package com.pspdfkit.framework.views.page;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.page.handler.PageHandler;
import com.pspdfkit.framework.views.utils.Recyclable;

/**
 * Adds support for mode-specific drawing, input handling and annotation creation. This is generally added
 * to a {@link PageLayout} in order to do the processing relative to an entire view.
 */
public final class PageHandlerView extends View implements Recyclable {
    /**
     * Null when no mode is active; drawing and touch handling then do nothing.
     */
    public PageHandler modeHandler;
    public EventBus eventBus;
    private final PSPDFConfiguration configuration;

    public PageHandlerView(final Context context, PSPDFConfiguration configuration) {
        super(context);
        this.configuration = configuration;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (modeHandler != null) {
            modeHandler.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // With no handler the event is reported as unconsumed so it passes to other views.
        return modeHandler != null && modeHandler.onTouchEvent(event);
    }

    @Override
    public void recycle() {
        // Only the event bus is dropped; the mode handler stays set.
        eventBus = null;
    }

    /**
     * @return True if the editing handler is active.
     */
    public boolean isHandlerActive() {
        // Needs both a handler and the grandparent view reporting editing mode.
        return modeHandler != null && getParentView().getParentView().isInEditingMode();
    }

    /**
     * Sets the event bus used by this view.
     */
    public void setEventBus(@NonNull final EventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * Passes the current page transformation to the mode handler and redraws the view.
     */
    public void refreshTransform() {
        if (this.modeHandler != null) {
            // Passing null asks the parent layout for the current page matrix.
            this.modeHandler.onMatrixChanged(getParentView().transformMatrix(null));
        }
        // Posted invalidation, so it can be called off the UI thread.
        ViewUtils.postInvalidateCompat(this);
    }

    public PageLayout getParentView() {
        // Assumes this view is always a direct child of a PageLayout; any other parent fails the
        // cast.
        return (PageLayout)super.getParent();
    }

    public PageHandler getCurrentModeHandler() {
        return modeHandler;
    }
}
