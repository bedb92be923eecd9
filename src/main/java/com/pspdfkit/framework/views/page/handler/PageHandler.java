package com.pspdfkit.framework.views.page.handler;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.picker.ColorPickerView2.PickerOptions;

/**
 * Interface for a page handler which implements a certain special mode like creating ink or text markup annotations.
 */
public interface PageHandler {

    /**
     * Binds the handler to a page layout and event bus.
     */
    void attach(PageLayout view, EventBus events);

    /**
     * Touch event gets forwarded to the page handler.
     */
    boolean onTouchEvent(MotionEvent event);

    /**
     * Method that triggers when the view matrix (ie the screen transform) changes.
     */
    void onMatrixChanged(Matrix matrix);

    /**
     * Allows for drawing on top of the page.
     */
    void draw(Canvas canvas);

    /**
     * Gets called when the page handler should finish.
     */
    boolean finish();

    /**
     * Returns the annotation type which the mode is creating if this is a creation mode.
     */
    AnnotationType getAnnotationType();

    /**
     * Returns a configuration for the color picker appropriate for this annotation tool.
     */
    PickerOptions getPickerOptions();
}
