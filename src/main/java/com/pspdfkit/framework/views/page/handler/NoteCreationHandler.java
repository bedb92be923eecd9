/*
 * Creates a sticky-note annotation where the user taps the page. A down records the raw touch
 * position. An up within touch slop of it counts as a tap. The tap point is mapped into page
 * coordinates, grown into a square box, and the note is added asynchronously. On success the
 * handler asks through the event bus for the annotation editor to open and for the special mode to
 * end.
 */
package com.pspdfkit.framework.views.page.handler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.Commands;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.utilities.MatrixUtils;
import com.pspdfkit.framework.utilities.PDFLog;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.document.AnnotationStateManager;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.picker.ColorPickerView2.PickerOptions;

import rx.Subscriber;
import rx.schedulers.Schedulers;

public final class NoteCreationHandler implements PageHandler {
    private Context context;
    private PageLayout pageLayout;
    private int pageIndex;
    EventBus eventBus;
    PSPDFDocument document;
    /**
     * Raw screen position of the last `ACTION_DOWN`. It is null before any down and after a note
     * has been created, so an up without a preceding down creates nothing.
     */
    private Point downPoint;
    private final AnnotationStateManager.EditingStateListener session;

    public NoteCreationHandler(Context context, AnnotationStateManager.EditingStateListener session) {
        this.session = session;
        this.context = context;
    }

    @Override
    public final void attach(PageLayout layout, EventBus events) {
        this.pageLayout = layout;
        eventBus = events;
        document = layout.getState().document;
        pageIndex = layout.getState().pageIndex;
        session.onEnter(this);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are compared on both ends, so the slop test measures finger movement on
        // screen regardless of where the page view sits.
        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP && downPoint != null && ViewUtils.isWithinTouchSlop(context, downPoint.x, downPoint.y, (int) event.getRawX(), (int) event.getRawY())) {
            RectF bbox = new RectF(event.getX(), event.getY(), event.getX(), event.getY());
            // Maps the zero-size rect at the tap into page coordinates.
            MatrixUtils.mapRectInverseFlipped(bbox, pageLayout.transformMatrix(null));
            // A negative inset grows each side by 16 page units. A tap mapping to (100,200) gives
            // a box from (84,184) to (116,216).
            bbox.inset(-16f, -16f);

            final NoteAnnotation annotation = new NoteAnnotation(pageIndex, bbox, "", null);
            session.applyCreator(annotation);
            // The add runs on the computation scheduler; only completion triggers the editor and
            // mode exit, and a failure is logged.
            document.getInternal().getAnnotationProvider().addAnnotationToPageAsync(annotation).subscribeOn(Schedulers.computation())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onCompleted() {
                            eventBus.post(new Commands.ShowAnnotationEditor(annotation, true));
                            eventBus.post(new Commands.ExitSpecialMode());
                        }

                        @Override
                        public void onError(Throwable e) {
                            PDFLog.logError(2, "NoteCreationHandler", e, "Failed to create note annotation.");
                        }

                        @Override
                        public void onNext(Object o) {
                        }
                    });
            // Clears the down point so the next note needs a fresh down.
            downPoint = null;
            return true;
        } else if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
            downPoint = new Point((int) event.getRawX(), (int) event.getRawY());
            return true;
        }
        // Move and other actions are not consumed.
        return false;
    }

    @Override
    public final void draw(Canvas canvas) {
        // Do nothing
    }

    @Override
    public final void onMatrixChanged(Matrix matrix) {
        // Do nothing
    }

    @Override
    public final boolean finish() {
        session.onExit();
        return false;
    }

    @Override
    public final AnnotationType getAnnotationType() {
        return AnnotationType.NOTE;
    }

    @Override
    public final PickerOptions getPickerOptions() {
        // No color or thickness picker is offered for notes.
        return null;
    }
}
