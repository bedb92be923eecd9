/*
 * Places free text annotations with single taps. attach stores the page, document and event bus,
 * enters the controller and subscribes to deselection events. A tap creates a text-less annotation
 * centred on the tap point, adds it asynchronously, and posts an update event. When that update
 * comes back, the annotation is handed to the page editor. When the annotation is deselected it is
 * removed if it still has no text, and the update is posted either way. While one created
 * annotation is pending, new taps are refused. finish exits the controller and drops the
 * subscriptions.
 */
package com.pspdfkit.framework.views.page.handler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.FreeTextAnnotation;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.utilities.AnnotationResources;
import com.pspdfkit.framework.utilities.MatrixUtils;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.utilities.rx.ErrorLoggingSubscriber;
import com.pspdfkit.framework.views.document.AnnotationStateManager;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.picker.ColorPickerView2;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

/**
 * Adds the ability to place free text annotations.
 */
public class FreeTextHandler implements PageHandler {

    /**
     * Supplies the text size, color and creator for new annotations, and is told when the handler
     * is entered and exited.
     */
    private final AnnotationStateManager.EditingStateListener controller;

    private Context context;

    /**
     * The annotation created by the last tap. It stays non-null until that annotation is
     * deselected, and while set it blocks new taps.
     */
    FreeTextAnnotation annotation = null;
    PSPDFDocument document;
    PageLayout pageLayout;
    EventBus eventBus;

    public FreeTextHandler(@NonNull final Context context, @NonNull final AnnotationStateManager.EditingStateListener controller) {
        this.controller = controller;
        this.context = context;
    }

    @Override
    public void attach(@NonNull final PageLayout pageLayout, @NonNull final EventBus eventBus) {
        this.pageLayout = pageLayout;
        this.document = pageLayout.getState().document;
        this.eventBus = eventBus;
        // The controller is entered before the deselection subscription is registered.
        this.controller.onEnter(this);

        // When the created annotation is deselected, remove it if it has no text, then post the update.
        this.subscriptions.add(
                eventBus.eventsWithTypeMainThread(Events.OnAnnotationDeselected.class).subscribe(new Action1<Events.OnAnnotationDeselected>() {
                    @Override
                    public void call(final Events.OnAnnotationDeselected onAnnotationDeselected) {
                        // Identity comparison, so only the annotation this handler created is
                        // handled.
                        if (onAnnotationDeselected.annotation == FreeTextHandler.this.annotation) {
                            // Kept in a local because the field is cleared below before the async
                            // removal finishes.
                            final FreeTextAnnotation deselected = FreeTextHandler.this.annotation;
                            // A null or empty text means the user typed nothing, so the
                            // placeholder is removed before the update is posted.
                            if (FreeTextHandler.this.annotation.getContents() == null || FreeTextHandler.this.annotation.getContents().isEmpty()) {
                                FreeTextHandler.this.document
                                        .getInternal()
                                        .getAnnotationProvider()
                                        .removeAnnotationFromPageAsync(FreeTextHandler.this.annotation)
                                        .subscribe(new ErrorLoggingSubscriber<Void>() {
                                            @Override
                                            public void onCompleted() {
                                                assert FreeTextHandler.this.document != null;
                                                AnnotationResources.postAnnotationUpdate(FreeTextHandler.this.pageLayout.getContext(),
                                                        FreeTextHandler.this.document.getInternal(), FreeTextHandler.this.eventBus,
                                                        deselected);
                                            }
                                        });
                            } else {
                                assert FreeTextHandler.this.document != null;
                                AnnotationResources.postAnnotationUpdate(FreeTextHandler.this.pageLayout.getContext(),
                                        FreeTextHandler.this.document.getInternal(), FreeTextHandler.this.eventBus, FreeTextHandler.this.annotation);
                            }
                            // Cleared right away, so a new tap is accepted even while a removal is
                            // still running.
                            FreeTextHandler.this.annotation = null;
                        }
                    }
                }));
    }

    /**
     * Replaced in finish, because in RxJava a CompositeSubscription that has been unsubscribed
     * immediately unsubscribes anything added to it later.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private Point downPoint;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used, so the slop check is not affected by page
                // scrolling between down and up.
                this.downPoint = new Point((int)event.getRawX(), (int)event.getRawY());
                // Don't allow this gesture to continue while a created annotation is pending.
                return this.annotation == null;
            // A pending annotation, a missing down event or a move beyond touch slop each reject
            // the gesture.
            case MotionEvent.ACTION_UP:
                // Only handle taps, where the finger stayed within the touch slop of the down position.
                if (this.annotation != null || this.downPoint == null ||
                        !ViewUtils.isWithinTouchSlop(this.context, this.downPoint.x, this.downPoint.y, (int)event.getRawX(), (int)event.getRawY())) {
                    return false;
                }

                // View coordinates are used here, because the rect is mapped into PDF space below.
                float touchX = event.getX(), touchY = event.getY();
                if (this.document != null) {
                    // 40dp is a half-size. Example: a tap at (200, 300) at density 2 gives 80px
                    // and the rect (120, 220, 280, 380) in view pixels.
                    int annotationSize = ViewUtils.dpToPx(this.pageLayout.getContext(), 40);
                    RectF pdfRect = new RectF(touchX - annotationSize, touchY - annotationSize, touchX + annotationSize, touchY + annotationSize);
                    // The view-space rect is mapped back through the page transform to get the PDF
                    // rect for the annotation.
                    MatrixUtils.mapRectInverseFlipped(pdfRect, this.pageLayout.transformMatrix(null));
                    this.annotation = new FreeTextAnnotation(this.pageLayout.getState().pageIndex, pdfRect, "");
                    // The controller's thickness value is used as the text size.
                    this.annotation.setTextSize(this.controller.getThickness());
                    this.annotation.setTextColor(this.controller.getColor());

                    this.controller.applyCreator(this.annotation);
                    // The annotation is added asynchronously, and the update and editor steps only
                    // run once the add completes.
                    this.document.getInternal().getAnnotationProvider().addAnnotationToPageAsync(this.annotation).subscribe(new ErrorLoggingSubscriber<Void>() {
                        @Override public void onCompleted() {
                            // The listener is registered before the post below, so the matching
                            // update event is not missed.
                            FreeTextHandler.this.eventBus.eventsWithTypeMainThread(Events.OnAnnotationUpdated.class)
                                    .filter(new Func1<Events.OnAnnotationUpdated, Boolean>() {
                                        @Override public Boolean call(final Events.OnAnnotationUpdated onAnnotationUpdated) {
                                            return onAnnotationUpdated.annotation.equals(FreeTextHandler.this.annotation);
                                        }
                                    }).first().subscribe(new ErrorLoggingSubscriber<Events.OnAnnotationUpdated>() {
                                @Override public void onCompleted() {
                                    FreeTextHandler.this.pageLayout.getPageEditor().addAnnotations(new Annotation[]{FreeTextHandler.this.annotation});
                                }
                            });

                            FreeTextHandler.this.eventBus.
                                    post(new Events.OnAnnotationUpdated(FreeTextHandler.this.annotation.getPageNumber(),
                                            FreeTextHandler.this.annotation));
                        }
                    });
                }
                // The tap is consumed even when no document is attached.
                return true;
        }
        // Move, cancel and every other action are left unhandled.
        return false;
    }

    @Override
    public boolean finish() {
        this.controller.onExit();
        this.subscriptions.unsubscribe();
        this.subscriptions = new CompositeSubscription();
        // The handler always reports false when it finishes.
        return false;
    }

    @Override public void draw(final Canvas canvas) {
        // No drawing necessary.
    }

    @Override public ColorPickerView2.PickerOptions getPickerOptions() {
        ColorPickerView2.PickerOptions options = new ColorPickerView2.PickerOptions();
        options.showColors = true;
        options.showThickness = true;
        // Reads the context from pageLayout, so attach must have run first.
        options.title = this.pageLayout.getContext().getString(R.string.pspdf__size);
        return options;
    }

    @Override
    public AnnotationType getAnnotationType() {
        return AnnotationType.FREETEXT;
    }

    @Override public void onMatrixChanged(final Matrix newMatrix) {
        // No-op.
    }
}
