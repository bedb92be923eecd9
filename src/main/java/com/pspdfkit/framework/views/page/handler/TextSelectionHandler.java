/*
 * Page handler that paints the current text selection as filled rectangles and keeps a listener
 * told of each change. Each block of the selection is mapped through a matrix that is passed to
 * the page layout on attach and replaced on each matrix change. Every touch is consumed, and
 * lifting a finger posts a command to leave the special mode. finish then clears the selection and
 * reports its end.
 */
package com.pspdfkit.framework.views.page.handler;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.events.Commands;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.picker.ColorPickerView2.PickerOptions;
import com.pspdfkit.listeners.TextSelectionListener;

/**
 * Page mode that shows a text selection; a tap on the page ends it.
 */
public final class TextSelectionHandler implements PageHandler {

    public TextSelection textSelection;
    public int selectionMode;

    private final TextSelectionListener listener;
    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    private PageLayout pageLayout;
    private EventBus eventBus;

    public TextSelectionHandler(TextSelectionListener listener, TextSelection textSelection) {
        this.listener = listener;
        this.textSelection = textSelection;
        paint.setColor(0x550088FF);
    }

    public void setSelection(TextSelection selection, int selectionMode) {
        final TextSelection previous = textSelection;
        // The listener can veto the change: when it returns false, the old selection and mode
        // stay. With no listener, every change is taken.
        if (listener == null || listener.onTextSelectionChange(selection, previous)) {
            this.textSelection = selection;
            this.selectionMode = selectionMode;
            if (pageLayout != null) {
                pageLayout.specialModeController.refreshTransform();
            }
        }
    }

    @Override
    public void attach(PageLayout view, EventBus events) {
        this.pageLayout = view;
        this.eventBus = events;
        view.transformMatrix(matrix);
        if (listener != null) {
            // Reports the initial selection as a change from nothing, so the listener sees it
            // before any update.
            listener.onTextSelectionChange(textSelection, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release ends the mode; returning true marks down, move and every other event as
        // consumed too.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && eventBus != null) {
            eventBus.post(new Commands.ExitSpecialMode());
        }
        return true;
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        // Copies the values, so later changes to the caller's matrix don't reach this handler
        // until it is called again.
        this.matrix.set(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        if (textSelection == null) {
            return;
        }
        for (RectF block : textSelection.textBlocks) {
            // Reuses one RectF for each mapped block, so drawing allocates nothing.
            matrix.mapRect(rect, block);
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    public boolean finish() {
        final TextSelection previous = textSelection;
        textSelection = null;
        if (listener != null) {
            // Reported as (null, previous) so the listener sees the selection end.
            listener.onTextSelectionChange(null, previous);
        }
        return true;
    }

    @Override
    public AnnotationType getAnnotationType() {
        return AnnotationType.NONE;
    }

    @Override
    public PickerOptions getPickerOptions() {
        return null;
    }
}
