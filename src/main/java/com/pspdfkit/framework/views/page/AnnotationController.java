/*
 * Manages touch selection, moving and resizing of annotations on one page layout. addAnnotations
 * places the chosen annotations' views inside one AnnotationSelectionView and waits, through
 * PendingAnnotations, until every view reports ready before it shows the selection and posts
 * selection events. deselectAnnotations hands the views back to the page and posts deselection
 * events. AnnotationGestureHandler turns taps, long presses and scrolls into these calls, and into
 * edits of the selection rect, the child views' page rects and the annotation models. Hit testing,
 * scrolling and the free-text views share one Matrix, which is refreshed from the page layout on
 * each touch down.
 */
package com.pspdfkit.framework.views.page;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.annotations.AnnotationEditingConfiguration;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.SharedResources;
import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.framework.utilities.AnnotationResources;
import com.pspdfkit.framework.utilities.ClampUtils;
import com.pspdfkit.framework.utilities.CollectionUtils;
import com.pspdfkit.framework.utilities.MatrixUtils;
import com.pspdfkit.framework.views.annotations.AnnotationSelectionView;
import com.pspdfkit.framework.views.annotations.AnnotationView;
import com.pspdfkit.framework.views.annotations.FreeTextAnnotationView;
import com.pspdfkit.framework.views.annotations.GenericAnnotationView;
import com.pspdfkit.framework.views.annotations.InteractiveAnnotationView;
import com.pspdfkit.framework.views.utils.gestures.GestureHandler;
import com.pspdfkit.framework.views.utils.gestures.SimpleGestureHandler;
import com.pspdfkit.utils.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AnnotationController {
    /**
     * Default set of editable annotation types when configuration doesn't specify them.
     */
    @SuppressWarnings("WeakerAccess")
    public static final EnumSet<AnnotationType> DEFAULT_EDITABLE_TYPES = EnumSet.noneOf(AnnotationType.class);
    static {
        // These defaults are used only when annotation editing is enabled but the editing
        // configuration lists no types.
        DEFAULT_EDITABLE_TYPES.add(AnnotationType.INK);
        DEFAULT_EDITABLE_TYPES.add(AnnotationType.FREETEXT);
        DEFAULT_EDITABLE_TYPES.add(AnnotationType.NOTE);
    }

    /**
     * Annotation types that can be edited by the user.
     */
    private EnumSet<AnnotationType> editableTypes;

    /**
     * Event bus used to post selection events.
     */
    public EventBus eventBus;

    /**
     * Set at the start of addAnnotations and cleared by deselectAnnotations. It gates deselection,
     * bounds updates and most of the tap and scroll logic below.
     */
    private boolean hasSelection;

    /**
     * One container is reused for every selection. It is added to the page while a selection is
     * shown, and its children are the selected annotation views.
     */
    private final AnnotationSelectionView selectionView;

    /**
     * Filled by pageLayout.transformMatrix in onDown. The same instance is handed to every
     * FreeTextAnnotationView created here and is used for hit testing and for converting scroll
     * distances.
     */
    private final Matrix matrix = new Matrix();

    final PageLayout pageLayout;

    /**
     * Annotations on the page that can be selected by touch.
     */
    List<Annotation> annotations;

    /**
     * Gesture callbacks for this page. They read and write hasSelection, resizeHandle and matrix.
     */
    public final GestureHandler gestureDetector;

    /**
     * Records which edges the current drag keeps fixed. Null means a scroll doesn't edit the
     * selection. canScroll resets it and then sets it, and a long press sets it too.
     */
    private AnnotationSelectionView.ResizeHandle resizeHandle;

    /**
     * Editable types are resolved once here. The set is empty when annotation editing is disabled,
     * a copy of the configured types when any are given, and DEFAULT_EDITABLE_TYPES otherwise. An
     * empty set makes findAnnotationAt return null and makes addAnnotations skip every annotation.
     */
    public AnnotationController(final PageLayout pageLayout, final PSPDFConfiguration configuration) {
        this.pageLayout = pageLayout;
        annotations = new ArrayList<Annotation>();

        final AnnotationEditingConfiguration editingConfiguration = CollectionUtils.getEditingConfiguration(pageLayout.getContext(), configuration);
        selectionView = new AnnotationSelectionView(pageLayout, editingConfiguration);

        gestureDetector = new AnnotationGestureHandler();

        editableTypes = EnumSet.noneOf(AnnotationType.class);
        if (SharedResources.getConfig().isAnnotationEditingEnabled(pageLayout.getContext(), configuration)) {
            if (editingConfiguration.getEditableAnnotationTypes().size() > 0) {
                for (AnnotationType type : editingConfiguration.getEditableAnnotationTypes()) {
                    editableTypes.add(type);
                }
            } else {
                editableTypes = DEFAULT_EDITABLE_TYPES;
            }
        }
    }

    /**
     * Replaces any current selection with the editable ones among the given annotations; other
     * types are skipped silently. Each chosen annotation gets a view placed at its bounding box
     * inside the selection view. The selection view stays invisible until every view reports
     * ready. If any non-note annotation is selected, it also waits for the page's next state
     * change.
     */
    public final void addAnnotations(final Annotation... annotations) {
        if (hasSelection) {
            // Passes false, so the replaced selection's deselection events don't request the
            // duplication bar.
            deselectAnnotations(false);
        }
        hasSelection = true;

        // Holds the views that haven't reported ready yet. Each view's listener removes that view
        // from this set.
        final PendingAnnotations pending = new PendingAnnotations();
        final List<AnnotationView> views = new ArrayList<AnnotationView>(annotations.length);
        boolean waitForPageListener = false;

        for (final Annotation annotation : annotations) {
            if (!editableTypes.contains(annotation.getType())) {
                continue;
            }

            AnnotationView view = null;
            final Context context = pageLayout.getContext();

            switch (annotation.getType()) {
                case NOTE:
                    // A note reuses the view already on the page, and that view is detached
                    // because a view can have only one parent. A note without such a view falls
                    // through to a generic view below.
                    view = pageLayout.findAnnotationView((NoteAnnotation) annotation);
                    if (view != null) {
                        pageLayout.removeView(view.asView());
                    }
                    break;
                case FREETEXT:
                    // The view receives the controller's own matrix instance, not a copy.
                    view = new FreeTextAnnotationView(context, matrix);
                    view.setAnnotation(annotation);
                    view.asView().setLayoutParams(
                            new PageRectLayout.PageRectLayoutParams(annotation.getBoundingBox(), PageRectLayout.PageRectLayoutParams.DisplayMode.AUTO));
                    pageLayout.getState().trackAnnotation(annotation);
                    break;
            }

            // Every other editable type, and any note without an existing view, gets a generic
            // view at its bounding box. The view uses AUTO display mode, so the page layout
            // re-projects it through the current matrix.
            if (view == null) {
                view = new GenericAnnotationView(context);
                view.setAnnotation(annotation);
                view.asView().setLayoutParams(
                        new PageRectLayout.PageRectLayoutParams(annotation.getBoundingBox(), PageRectLayout.PageRectLayoutParams.DisplayMode.AUTO));
                pageLayout.getState().trackAnnotation(annotation);
            }

            views.add(view);
            if (pending.callback != null) {
                throw new IllegalStateException("Calling add() not allowed after callOnReady().");
            }
            pending.pendingViews.add(view);

            // When this view reports ready, the listener removes it from pendingViews. The
            // callback runs once the set is empty and a callback has been assigned.
            view.setOnReadyForDisplayCallback(new PendingAnnotationsListener(pending));

            // Any non-note annotation makes the ready callback wait for the next page state change
            // before it shows the selection.
            if (annotation.getType() != AnnotationType.NOTE) {
                waitForPageListener = true;
            }
        }

        // With nothing editable in the input, the selection view isn't added and no selection
        // events are posted.
        if (views.isEmpty()) {
            return;
        }

        pageLayout.bringToFront();

        // The selection view is added hidden and becomes visible only when showSelection runs from
        // the ready callback.
        selectionView.setVisibility(View.INVISIBLE);
        selectionView.setSelectedViews(views.toArray(new AnnotationView[views.size()]));
        pageLayout.addView(selectionView);

        // waitForPageListener is reassigned in the loop, so a final copy is needed for the
        // anonymous callback to capture.
        final boolean waitForPageListener2 = waitForPageListener;
        pending.callback = new PendingAnnotations.ReadyCallback() {
            @Override
            public final void onReady() {
                // For annotations other than notes, wait until the page has re-rendered before showing the selection.
                if (waitForPageListener2) {
                    pageLayout.addOneShotPageListener(new PageView.PageViewListener() {
                        @Override
                        public final void onPageStateChanged(final PageView pageView, final int pageState) {
                            showSelection();
                        }
                    });
                } else {
                    showSelection();
                }
            }

            final void showSelection() {
                selectionView.setVisibility(View.VISIBLE);
                for (final Annotation annotation : annotations) {
                    eventBus.post(new Events.OnAnnotationSelected(annotation));
                }
            }
        };
        // All views may have reported ready during the loop, while callback was still null, so
        // nothing fired then. In that case the callback runs here. Clearing it afterwards stops it
        // from running a second time.
        if (pending.pendingViews.isEmpty()) {
            pending.callback.onReady();
            pending.callback = null;
        }
    }

    /**
     * Reads the selection from the selection view's children in child order. The list is empty
     * when nothing is selected, because deselection removes all children.
     */
    public final List<Annotation> getAnnotations() {
        final List<AnnotationView> views = getAnnotationViews();
        final List<Annotation> result = new ArrayList<Annotation>(views.size());
        for (final AnnotationView view : views) {
            result.add(view.getAnnotation());
        }
        return result;
    }

    /**
     * Skips children that aren't AnnotationView instances, such as any the selection view adds for
     * its own drawing.
     */
    final List<AnnotationView> getAnnotationViews() {
        final List<AnnotationView> children = new ArrayList<AnnotationView>(selectionView.getChildCount());
        for (int i = 0; i < selectionView.getChildCount(); i++) {
            final View childView = selectionView.getChildAt(i);
            if (childView instanceof AnnotationView) {
                children.add((AnnotationView) childView);
            }
        }

        return children;
    }

    /**
     * Shifts each edge of the selection rect, and of every selected view's page rect, by the
     * difference between the matching edges of newBounds and oldBounds. For example, old left 10
     * and new left 14 move every left edge by 4. Nothing happens without a selection. Every child
     * must be an AnnotationView for the cast to hold.
     */
    public final void updateSelectionBounds(final RectF oldBounds, final RectF newBounds) {
        if (hasSelection) {
            final AnnotationSelectionView selectionView = this.selectionView;
            final float deltaLeft = newBounds.left - oldBounds.left;
            final float deltaRight = newBounds.right - oldBounds.right;
            final float deltaTop = newBounds.top - oldBounds.top;
            final float deltaBottom = newBounds.bottom - oldBounds.bottom;
            AnnotationSelectionView.resizeRect(selectionView.getLayoutParams().pageRect.getPageRect(), deltaLeft, deltaTop, deltaRight, deltaBottom);
            for (int i = 0, length = selectionView.getChildCount(); i < length; i++) {
                AnnotationSelectionView.resizeRect(((PageRectLayout.PageRectLayoutParams) ((AnnotationView) selectionView.getChildAt(i)).asView()
                        .getLayoutParams()).pageRect.getPageRect(), deltaLeft, deltaTop, deltaRight, deltaBottom);
            }
            // A layout pass is requested only while the selection view is attached, so the moved
            // rects take effect on screen.
            if (selectionView.getParent() != null) {
                selectionView.getParent().requestLayout();
            }
        }
    }

    /**
     * Returns true if the call caused a deselect action. If a selection is active a call to this method
     * deselected all the views for a selection. If there is no selection active, calling this has no effect.
     * <p/>
     * Will hide the {@link AnnotationSelectionView} and remove all of its
     * children views.
     */
    public final boolean deselectAnnotations(final boolean showDuplicationBar) {
        if (!hasSelection) {
            return false;
        }

        hasSelection = false;
        pageLayout.removeView(selectionView);
        // The children are collected and removed from the selection view before they are re-added
        // to the page, because Android throws when a view that still has a parent is added.
        final int childCount = selectionView.getChildCount();
        final AnnotationView[] views = new AnnotationView[childCount];
        for (int i = 0; i < childCount; i++) {
            views[i] = (AnnotationView) selectionView.getChildAt(i);
        }
        selectionView.removeAllViews();

        for (final AnnotationView view : views) {
            view.onDeselected();

            final PageLayout.BoundPage state = pageLayout.getState();
            final int annotationObjectNumber = view.getAnnotation().getObjectNumber();
            // Only the first entry in the page state's objectNumbers that equals this annotation's
            // object number is removed.
            for (int i = 0; i < state.objectNumbers.size(); i++) {
                if (annotationObjectNumber == state.objectNumbers.get(i)) {
                    state.objectNumbers.remove(i);
                    break;
                }
            }

            // The view is put back directly on the page layout. The one-shot listener below takes
            // non-interactive views off again.
            pageLayout.addView(view.asView());

            // Make sure the underlying annotation gets prepared.
            if (view.getAnnotation().isAttached()) {
                view.getAnnotation().prepareForSave();
            }

            // showDuplicationBar is passed unchanged into every deselection event of this call.
            eventBus.post(new Events.OnAnnotationDeselected(view.getAnnotation(), showDuplicationBar));
        }

        // Non-interactive views stay on the page until its next state change and are then removed.
        // Interactive views remain in place.
        pageLayout.addOneShotPageListener(new PageView.PageViewListener() {
            @Override
            public final void onPageStateChanged(final PageView pageView, final int pageState) {
                for (final AnnotationView view : views) {
                    // Interactive annotation views stay on the page.
                    if (!(view instanceof InteractiveAnnotationView)) {
                        pageLayout.removeView(view.asView());
                    }
                }
            }
        });

        return true;
    }

    /**
     * Routes page gestures. A down records whether it hit an editable annotation, taps select or
     * deselect, long presses select and start a move, and scrolls move or resize the selection
     * according to resizeHandle.
     */
    final class AnnotationGestureHandler extends SimpleGestureHandler {

        /**
         * Records whether the last down event hit an editable annotation. It decides taps, long
         * presses and scrolls while nothing is selected.
         */
        private boolean startedOnAnnotation;

        @Override
        public final void onDown(final MotionEvent e) {
            // When starting any gesture on the page we check if it started on an annotation
            // which we keep track of to allow interacting with unselected annotations.
            pageLayout.transformMatrix(matrix);
            // The matrix is refreshed before hit testing, because findAnnotationAt maps bounding
            // boxes through it.
            startedOnAnnotation = findAnnotationAt(e) != null;
        }

        @Override
        public final void onShowPress(final MotionEvent e) {
            // A shown press and a cancelled gesture both save the current selection.
            saveAnnotations();
        }

        @Override
        public final void onCancel(final MotionEvent e) {
            saveAnnotations();
        }

        /**
         * Every selected annotation is prepared before any update is posted, in two passes over
         * the selection view's children. With no selection, both loops do nothing.
         */
        private void saveAnnotations() {
            // Prepare and save all selected annotations.
            final AnnotationSelectionView selectionView = AnnotationController.this.selectionView;
            for (int i = 0, length = selectionView.getChildCount(); i < length; i++) {
                ((AnnotationView) selectionView.getChildAt(i)).getAnnotation().prepareForSave();
            }

            final DocumentModel nativeDocument = pageLayout.getState().document.getInternal();
            final Context context = pageLayout.getContext();
            for (int i = 0, length = AnnotationController.this.selectionView.getChildCount(); i < length; i++) {
                final AnnotationView view = (AnnotationView) AnnotationController.this.selectionView.getChildAt(i);
                AnnotationResources.postAnnotationUpdate(context, nativeDocument, eventBus, view.getAnnotation());
            }
        }

        @Override
        public final boolean canTap(final MotionEvent e) {
            // We only want to intercept the touch when starting a gesture on an annotation or in the selection area.
            return AnnotationController.this.hasSelection || startedOnAnnotation;
        }

        @Override
        public final boolean onSingleTapConfirmed(final MotionEvent e) {
            if (AnnotationController.this.hasSelection && AnnotationController.this.selectionView.isTouchInside(e)) {
                // Click passes to the annotation.
                final AnnotationSelectionView selectionView = AnnotationController.this.selectionView;
                // Only a lone selected view receives the click. With several views selected, the
                // tap is still consumed but nothing is clicked.
                if (selectionView.getChildCount() == 1) {
                    selectionView.getChildAt(0).performClick();
                }
                return true;
            } else {
                // Click is outside the annotation selection.
                final Annotation selectedAnnotation = findAnnotationAt(e);
                // Deselection requests the duplication bar only when the tap lands on another
                // editable annotation, which is then selected. The result is true if anything was
                // deselected or selected.
                boolean result = deselectAnnotations(selectedAnnotation != null);
                if (selectedAnnotation != null) {
                    // Clicking on an unselected annotation selects it.
                    AnnotationController.this.addAnnotations(selectedAnnotation);
                    result = true;
                }
                return result;
            }
        }

        @Override
        public final boolean canLongPress() {
            // Long presses are handled only when the down event hit an editable annotation.
            return startedOnAnnotation;
        }

        @Override
        public final boolean onLongPressDetected(final MotionEvent event) {
            final Annotation longPressedAnnotation = findAnnotationAt(event);
            if (longPressedAnnotation != null) {
                // Select the annotation under the finger.
                AnnotationController.this.deselectAnnotations(true);
                AnnotationController.this.addAnnotations(longPressedAnnotation);

                // We want to start dragging right away.
                pageLayout.requestDisallowInterceptTouchEvent(true);

                // Initiate moving of the annotation.
                resizeHandle = AnnotationSelectionView.ResizeHandle.createMoveHandle();
                return true;
            }
            return false;
        }

        @Override
        public final boolean canScroll(final MotionEvent e) {
            // Check if the down event was inside the resize handles of a selected annotation.
            resizeHandle = null;
            // resizeHandle was cleared just above, so a scroll edits the selection only if this
            // gesture hits a handle or the selection itself. It stays null when nothing is
            // selected.
            if (AnnotationController.this.hasSelection) {
                final AnnotationSelectionView selectionView = AnnotationController.this.selectionView;
                AnnotationSelectionView.HandlePosition touchedHandle = null;
                if (selectionView.resizingEnabled && selectionView.handlesVisible) {
                    // Event coordinates are shifted by the selection view's left and top so they
                    // can be compared with handleCenters.
                    final float x = e.getX() - selectionView.getLeft();
                    final float y = e.getY() - selectionView.getTop();
                    for (final Map.Entry entry : selectionView.handleCenters.entrySet()) {
                        // Skip the handles of directions that can't be resized.
                        if (!selectionView.verticalResizingEnabled && (entry.getKey() == AnnotationSelectionView.HandlePosition.TopCenter
                                || entry.getKey() == AnnotationSelectionView.HandlePosition.BottomCenter)
                                || !selectionView.horizontalResizingEnabled && (entry.getKey() == AnnotationSelectionView.HandlePosition.CenterLeft
                                || entry.getKey() == AnnotationSelectionView.HandlePosition.CenterRight)) {
                            continue;
                        }
                        final Point center = (Point) entry.getValue();
                        // Each handle is hit inside a square whose side is twice
                        // handleTouchRadius, with left and top inclusive. For a center at (40, 40)
                        // and a radius of 20, x and y must lie in [20, 60). The first matching
                        // entry in map iteration order wins.
                        if (x >= center.x - selectionView.handleTouchRadius && x < center.x + selectionView.handleTouchRadius
                                && y >= center.y - selectionView.handleTouchRadius && y < center.y + selectionView.handleTouchRadius) {
                            touchedHandle = (AnnotationSelectionView.HandlePosition) entry.getKey();
                            break;
                        }
                    }
                }

                if (touchedHandle != null) {
                    // Corner and edge handles each get a ResizeHandle built from four flags. Any
                    // other handle position falls back to a move handle.
                    switch (touchedHandle) {
                        case TopLeft:
                            resizeHandle = new AnnotationSelectionView.ResizeHandle(false, true, false, true);
                            break;
                        case TopCenter:
                            resizeHandle = new AnnotationSelectionView.ResizeHandle(false, true, true, true);
                            break;
                        case TopRight:
                            resizeHandle = new AnnotationSelectionView.ResizeHandle(false, false, true, true);
                            break;
                        case CenterLeft:
                            resizeHandle = new AnnotationSelectionView.ResizeHandle(true, true, false, true);
                            break;
                        case CenterRight:
                            resizeHandle = new AnnotationSelectionView.ResizeHandle(true, false, true, true);
                            break;
                        case BottomLeft:
                            resizeHandle = new AnnotationSelectionView.ResizeHandle(true, true, false, false);
                            break;
                        case BottomCenter:
                            resizeHandle = new AnnotationSelectionView.ResizeHandle(true, true, true, false);
                            break;
                        case BottomRight:
                            resizeHandle = new AnnotationSelectionView.ResizeHandle(true, false, true, false);
                            break;
                        default:
                            resizeHandle = AnnotationSelectionView.ResizeHandle.createMoveHandle();
                            break;
                    }
                } else if (selectionView.isTouchInside(e)) {
                    resizeHandle = AnnotationSelectionView.ResizeHandle.createMoveHandle();
                }

                if (resizeHandle != null) {
                    // Stops ancestor views from intercepting the rest of this gesture, so the drag
                    // keeps reaching this handler.
                    pageLayout.requestDisallowInterceptTouchEvent(true);
                    return true;
                }
            }
            // Only scroll when nothing is selected and the gesture started on an annotation.
            return !AnnotationController.this.hasSelection && startedOnAnnotation;
        }

        /**
         * With a resizeHandle set, the scroll distance is converted through the matrix and each
         * edge delta is clamped. The clamps keep the box inside getPDFRect and no smaller than its
         * minimum size. The result is applied to the selection rect, each child view's page rect
         * and each annotation's bounding box. Without a resizeHandle, the scroll isn't consumed.
         */
        @Override
        public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            if (resizeHandle != null) {
                // Let the selection view resize as needed.
                final float deltaX = -MatrixUtils.mapScalarInverse(distanceX, matrix);
                final float deltaY = MatrixUtils.mapScalarInverse(distanceY, matrix);
                final AnnotationSelectionView selectionView = AnnotationController.this.selectionView;
                // Move the selection view according to the gesture.
                final AnnotationSelectionView.ResizeHandle resizeHandle = AnnotationController.this.resizeHandle;
                // Edits happen only while the selection view is attached, but the scroll is
                // consumed either way.
                if (selectionView.getParent() != null) {
                    // New bounds X & Y delta, later this will be set to 0 if required.
                    float dX1 = deltaX;
                    float dX2 = deltaX;
                    float dY1 = deltaY;
                    float dY2 = deltaY;

                    // Calculate limits.
                    final RectF bounds = selectionView.getLayoutParams().pageRect.getPageRect();
                    final RectF pageBounds = selectionView.pageLayout.getPDFRect();

                    final float boundsLeft = bounds.left;
                    final float boundsRight = bounds.right;
                    final float boundsBottom = bounds.bottom;
                    final float boundsTop = bounds.top;

                    final float pageBoundsLeft = pageBounds.left;
                    final float pageBoundsRight = pageBounds.right;
                    final float pageBoundsBottom = pageBounds.bottom;
                    final float pageBoundsTop = pageBounds.top;

                    // Using the smaller of minimumSize and the current size keeps every shrink
                    // limit at zero or beyond. A box already under the minimum therefore isn't
                    // forced to grow, but it can't shrink further.
                    final float realMinWidth = Math.min(selectionView.minimumSize.width, boundsRight - boundsLeft);
                    final float realMinHeight = Math.min(selectionView.minimumSize.height, boundsTop - boundsBottom);

                    // dX1 and dX2 are the left and right edge deltas, and dY1 and dY2 the bottom
                    // and top deltas, matching the argument order of resizeRect below. Each delta
                    // is bounded by the page edge on one side and by the opposite edge minus the
                    // minimum size on the other. For example, left 100, right 200, minimum width
                    // 40 and page left 0 give dX1 a range of [-100, 60].
                    dX1 = ClampUtils.clamp(dX1, pageBoundsLeft - boundsLeft, (boundsRight - realMinWidth) - boundsLeft); // Calculate left position delta.
                    dX2 = ClampUtils.clamp(dX2, (boundsLeft + realMinWidth) - boundsRight, pageBoundsRight - boundsRight);
                    dY1 = ClampUtils.clamp(dY1, pageBoundsBottom - boundsBottom, (boundsTop - realMinHeight) - boundsBottom);
                    dY2 = ClampUtils.clamp(dY2, (boundsBottom + realMinHeight) - boundsTop, pageBoundsTop - boundsTop);

                    // Any fixed flag means a handle resize: fixed edges get a zero delta and the
                    // other edges keep their own clamps.
                    if (resizeHandle.fixBottom || resizeHandle.fixRight || resizeHandle.fixTop || resizeHandle.fixLeft) {
                        // Individual handle resize.
                        if (resizeHandle.fixLeft) {
                            dX1 = 0;
                        }
                        if (resizeHandle.fixRight) {
                            dX2 = 0;
                        }
                        if (resizeHandle.fixBottom) {
                            dY1 = 0;
                        }
                        if (resizeHandle.fixTop) {
                            dY2 = 0;
                        }
                    } else {
                        // Dragging resize.
                        if (deltaX >= 0) {
                            dX1 = dX2; // Use the delta clamped in the direction of movement.
                        }
                        if (deltaY < 0) {
                            dY2 = dY1; // Use the delta clamped in the direction of movement.
                        }

                        // Those are now dependent.
                        dX2 = dX1;
                        dY1 = dY2;
                    }

                    // Resize new selection box.
                    AnnotationSelectionView.resizeRect(bounds, dX1, dY2, dX2, dY1);

                    // Resize each subview.
                    selectionView.getParent().requestLayout();
                    for (int i = 0, length = selectionView.getChildCount(); i < length; i++) {
                        final AnnotationView view = (AnnotationView) selectionView.getChildAt(i);

                        // Resize the annotation view.
                        AnnotationSelectionView.resizeRect(((PageRectLayout.PageRectLayoutParams) view.asView().getLayoutParams()).pageRect.getPageRect(), dX1, dY2, dX2,
                                                           dY1);

                        // Resize the annotation model.
                        final Annotation annotationModel = view.getAnnotation();
                        // The model's box is resized on a copy using the same deltas.
                        // updateTransformationProperties receives the new and original boxes
                        // before the model's box is replaced.
                        final RectF original = new RectF(annotationModel.getBoundingBox());
                        final RectF newBox = new RectF(original);
                        AnnotationSelectionView.resizeRect(newBox, dX1, dY2, dX2, dY1);
                        annotationModel.updateTransformationProperties(newBox, original);

                        annotationModel.setBoundingBox(newBox);
                    }
                }

                return true;
            }
            return false;
        }

        /**
         * Returns the first editable annotation in the annotations list whose screen rect contains
         * the event point. The rect is mapped through matrix and widened to the minimum touch
         * size. The result is null when nothing matches or no type is editable. For example, a box
         * 20 px wide with a 48 px minimum grows by 14 px on each side.
         */
        private Annotation findAnnotationAt(final MotionEvent e) {
            final RectF rect = new RectF();
            if (!editableTypes.isEmpty()) {
                // Small annotations are inflated to a minimum touch size so they stay tappable.
                final int minimumEditableAnnotationTouchSize = pageLayout.getResources().getDimensionPixelSize(
                        R.dimen.pspdf__min_editable_annotation_touch_size);

                for (final Annotation annotation : annotations) {
                    if (editableTypes.contains(annotation.getType())) {
                        MatrixUtils.mapRectTo(annotation.getBoundingBox(), rect, matrix);

                        // Inflate values to add extra padding to the bounding box.
                        Size inflate = new Size(minimumEditableAnnotationTouchSize, minimumEditableAnnotationTouchSize);
                        if (inflate.width - rect.width() > 0) {
                            // Adjust left/right only when inflating. Deflating means that the bounding box is bigger than the minimumEditableAnnotationTouchSize.
                            float dX = (inflate.width - rect.width()) / 2;
                            rect.left -= dX;
                            rect.right += dX;
                        }
                        if (inflate.height - rect.height() > 0) {
                            // Adjust top/bottom only when inflating. Deflating means that the bounding box is bigger than the minimumEditableAnnotationTouchSize.
                            float dY = (inflate.height - rect.height()) / 2;
                            rect.top -= dY;
                            rect.bottom += dY;
                        }

                        // The mapped rect may be flipped vertically, so check both orientations.
                        final float x = e.getX();
                        final float y = e.getY();
                        final boolean isInside;
                        if (rect.bottom > rect.top) {
                            isInside = x >= rect.left && x < rect.right && y >= rect.top && y < rect.bottom;
                        } else {
                            isInside = x >= rect.left && x < rect.right && y >= rect.bottom && y < rect.top;
                        }
                        if (isInside) {
                            return annotation;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Tracks when all added views are ready to be displayed.
     */
    static final class PendingAnnotations {
        /**
         * Wrapped with Collections.synchronizedSet, so each individual add, remove and isEmpty
         * call is synchronized.
         */
        final Set<AnnotationView> pendingViews = Collections.synchronizedSet(new HashSet<AnnotationView>());

        interface ReadyCallback {
            void onReady();
        }

        /**
         * Assigned after all views are registered. It is run and cleared by whichever comes last:
         * the final ready report, or addAnnotations itself.
         */
        ReadyCallback callback;
    }
}
