package com.pspdfkit.framework.views.page;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.datastructures.Range;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.events.Commands;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.SharedResources;
import com.pspdfkit.framework.jni.TextRange;
import com.pspdfkit.framework.text.SearchResult;
import com.pspdfkit.framework.utilities.MatrixUtils;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.annotations.AnnotationView;
import com.pspdfkit.framework.views.annotations.InteractiveAnnotationView;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.handler.InkHandler;
import com.pspdfkit.framework.views.page.handler.PageHandler;
import com.pspdfkit.framework.views.page.handler.TextSelectionHandler;
import com.pspdfkit.framework.views.page.subview.DetailSubview;
import com.pspdfkit.framework.views.page.subview.PageThumbnailSubview;
import com.pspdfkit.framework.views.utils.GestureListener;
import com.pspdfkit.framework.views.utils.Recyclable;
import com.pspdfkit.framework.views.utils.gestures.GestureDispatcher;
import com.pspdfkit.framework.views.utils.gestures.GestureType;
import com.pspdfkit.framework.views.utils.gestures.SimpleGestureHandler;
import com.pspdfkit.listeners.TextSelectionListener;
import com.pspdfkit.utils.Size;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * A view that contains different child views to represent a single page.
 *
 * It takes care of the different modes in which a page can be viewed and the
 * listeners/callbacks/etc. connected to page content such as annotations.
 */
public class PageLayout extends PageRectLayout implements Recyclable {

    /**
     * Interface used to notify an optional listener of touches on annotations that are part of this
     * view hierarchy.
     */
    public interface AnnotationTouchListener {
        /**
         * Will call this method when an annotation (part of this view hierarchy) is touched.
         *
         * @param event Event to be analyzed and forwarded.
         * @param pdfPoint PDF point corresponding to the event coordinates.
         * @return True if the event was handled, false otherwise.
         */
        boolean onTouchAnnotation(PageLayout pageLayout, MotionEvent event, PointF pdfPoint, Annotation annotation);
    }

    /**
     * Various subviews.
     */
    public PageHandlerView specialModeController;
    public PageView pageContents;
    public LoadingView loadingView;
    public GestureDispatcher gestureHandler;
    public GestureListener<InteractiveAnnotationView> annotationViewPool;
    public AnnotationController pageEditor;

    private final Rect visibleRect = new Rect();

    /** Arbitrary data that will be logically bound to this view. */
    public static final class BoundPage {
        /** Document that contains the page. */
        public final PSPDFDocument document;
        /** Page size of the page. */
        public final PageSize pageSize;
        /** Page index of the page. */
        public final int pageIndex;
        /** The current scale for this page layout. */
        public float scale;
        /** PDF Rectangle for the page this layout represents. */
        final RectF pageRect;

        /** List of annotation objectNumbers for annotations that belong to this page. */
        final ArrayList<Integer> objectNumbers;

        /**
         * Returns a copy, so callers can change the list without touching the tracked numbers; an
         * empty list yields null, not an empty copy.
         */
        public ArrayList<Integer> getObjectNumbers() {
            if (objectNumbers.size() > 0) {
                return new ArrayList<Integer>(objectNumbers);
            } else {
                return null;
            }
        }

        /**
         * Keeps each object number at most once, so tracking the same annotation again changes
         * nothing.
         */
        public void trackAnnotation(@NonNull final Annotation annotation) {
            if (!objectNumbers.contains(annotation.getObjectNumber())) {
                objectNumbers.add(annotation.getObjectNumber());
            }
        }

        public BoundPage(@NonNull PSPDFDocument document, @NonNull PageSize pageSize, int pageIndex, float initialScale) {
            this.document = document;
            this.pageSize = pageSize;
            this.pageIndex = pageIndex;
            this.scale = initialScale;
            this.objectNumbers = new ArrayList<>();

            PageSize pdfPageSize = document.getPageSize(pageIndex);
            // The rect runs from top = page height down to bottom = 0, so top is greater than
            // bottom; for a 612 by 792 page it is (0, 792, 612, 0).
            pageRect = new RectF(0, pdfPageSize.getHeight(), pdfPageSize.getWidth(), 0);
        }
    }

    /** Currently bound page or null if no page is bound. */
    public BoundPage pageState;

    /** Optional listener for touches on annotations. */
    public AnnotationTouchListener annotationTouchListener;

    public PSPDFConfiguration configuration;
    TextSelectionListener textSelectionListener;
    /** EventBus we use to communicate with views. */
    public EventBus eventBus;
    /** Parent view. */
    public DocumentView documentView;
    public Subscription updateSubscription;
    /**
     * Composite subscription that will track when views of this page subscribe to different things.
     * Unsubscribed when the page is recycled.
     */
    public CompositeSubscription subscriptions;

    public PageLayout(@NonNull final Context context) {
        this(context, null);
    }

    public PageLayout(@NonNull final Context context,
                      @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageLayout(@NonNull final Context context,
                      @Nullable final AttributeSet attrs,
                      final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PageLayout(@NonNull final Context context,
                      @Nullable final AttributeSet attrs,
                      final int defStyleAttr,
                      final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @NonNull
    @Override
    public final Matrix transformMatrix(@Nullable final Matrix baseMatrix) {
        // Needs both documentView and pageState set; it falls back to the given matrix, or to a
        // new identity matrix when none was passed.
        final Matrix transform = documentView.transformPageMatrix(pageState.pageIndex, baseMatrix);
        if (transform != null) {
            return transform;
        } else {
            return (baseMatrix != null) ? baseMatrix : new Matrix();
        }
    }

    /**
     * Binds a page to this layout: creates the page view, loading view, mode handler view, page
     * editor and the gesture dispatch, and loads the page's annotations.
     */
    public final void bindPage(@NonNull final DocumentView documentView, @NonNull final BoundPage state, @NonNull final EventBus eventBus,
                               @NonNull final PSPDFConfiguration configuration) {
        this.documentView = documentView;
        this.pageState = state;
        this.eventBus = eventBus;
        this.configuration = configuration;
        this.subscriptions = new CompositeSubscription();
        if (annotationViewPool == null) {
            annotationViewPool = new GestureListener<>();
        }

        // The page view's render settings carry the paper colour and the invert and grayscale
        // flags, in the order the page renderer takes them.
        pageContents = new PageView(this, pageListener, configuration.getBackgroundColor(), configuration.isInvertColors(),
                configuration.isToGrayscale(), eventBus);
        loadingView = new LoadingView(getContext(), configuration.getLoadingProgressDrawable(), configuration.getBackgroundColor(),
                configuration.isInvertColors(), configuration.isToGrayscale());
        specialModeController = new PageHandlerView(getContext(), configuration);
        specialModeController.setEventBus(eventBus);
        pageEditor = new AnnotationController(this, configuration);
        pageEditor.eventBus = eventBus;

        gestureHandler = new GestureDispatcher(getContext());
        gestureHandler.setGestureHandlers(GestureType.Tap, pageContents.getGestureReceiver(), pageEditor.gestureDetector,
                new SystemBarsGestureListener());
        gestureHandler.setGestureHandlers(GestureType.LongPress, pageEditor.gestureDetector, new TextSelectionGestureListener());
        gestureHandler.setGestureHandlers(GestureType.Scroll, pageEditor.gestureDetector);

        addView(pageContents, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(specialModeController, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        subscriptions.add(loadAnnotations().doOnNext(createAnnotationsUpdater()).subscribe(createNoteAnnotationsUpdater(null)));
    }

    /**
     * Cancels the pending update and loads the annotations of the bound page, observed on the main thread.
     */
    @NonNull
    public final Observable<List<Annotation>> loadAnnotations() {
        // Only the earlier subscription is cancelled here; the caller stores the new one, as
        // onAnnotationUpdated does.
        if (updateSubscription != null) {
            updateSubscription.unsubscribe();
        }
        return pageState.document.getAnnotationProvider()
                                .getAnnotationsAsync(pageState.pageIndex)
                                .onErrorResumeNext(Observable.<List<Annotation>>empty())
                                .observeOn(AndroidSchedulers.mainThread());
    }


    @NonNull
    public final Action1<? super List<Annotation>> createAnnotationsUpdater() {
        return new Action1<List<Annotation>>() {
            @Override
            public void call(final List<Annotation> annotations) {
                // Replaces the whole annotation list on each load; it is not merged with the
                // earlier one.
                pageEditor.annotations = annotations;
            }
        };
    }

    /**
     * Returns an action that syncs the note annotation views, which are direct children of this
     * layout, with the loaded annotations.
     */
    @NonNull
    public final Action1<? super List<Annotation>> createNoteAnnotationsUpdater(@Nullable final NoteAnnotation noteAnnotation) {
        return new Action1<List<Annotation>>() {
            @Override
            public void call(final List<Annotation> annotations) {
                // With a single note given, only that note's view is touched and the loaded list
                // is ignored.
                if (noteAnnotation != null) {
                    // Temporary notes (without object number) get their view removed.
                    final boolean removeUpdatedAnnotation = noteAnnotation.getObjectNumber() == Integer.MIN_VALUE;
                    updateNoteAnnotationView(PageLayout.this, noteAnnotation, removeUpdatedAnnotation);
                    return;
                }

                // Remove any existing note annotation views.
                removeNoteAnnotationViews(PageLayout.this);

                // Add views for the loaded, non-temporary note annotations.
                for (final Annotation annotation : annotations) {
                    if (annotation.getType() == AnnotationType.NOTE &&
                        annotation.getObjectNumber() != Integer.MIN_VALUE) {
                        updateNoteAnnotationView(PageLayout.this, (NoteAnnotation) annotation, false);
                    }
                }
            }
        };
    }

    /**
     * Searches for a view rendering the given annotation.
     *
     * @param annotation annotation start looking for by.
     * @return Found view or null.
     */
    protected final InteractiveAnnotationView findAnnotationView(@NonNull NoteAnnotation annotation) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child instanceof InteractiveAnnotationView) {
                final InteractiveAnnotationView annotationView = (InteractiveAnnotationView) child;
                if (annotation.equals(annotationView.getAnnotation())) {
                    return annotationView;
                }
            }
        }

        // Anything found in the controller's views is cast to InteractiveAnnotationView, so every
        // view matching a note must be of that type.
        for (final AnnotationView annotationView : pageEditor.getAnnotationViews()) {
            if (annotationView.getAnnotation().equals(annotation)) {
                return (InteractiveAnnotationView) annotationView;
            }
        }
        return null;
    }


    /** Updates the views for the current page (like after invalidating). */
    public final void updateView(final boolean destroyCache) {
        // Throws, instead of doing nothing, when no page is bound.
        if (pageState == null) {
            throw new IllegalStateException("Can't call updateView() on a PageLayout that has no page bound.");
        }

        final boolean updateCallbacks = false;

        // Update all the subviews.
        PageView contents = pageContents;
        final PageThumbnailSubview imageView = contents.bitmapSubview;

        // Without cache destruction the bitmap is only redrawn if a render with a bitmap is
        // already done; otherwise it is rendered again.
        if (destroyCache == false) {
            if (imageView.rendered.get() && imageView.bitmap != null) {
                // Already rendered with a bitmap, so only redraw the view.
                imageView.view.invalidate();
            } else {
                imageView.refresh();
            }
        } else {
            // With cache destruction, the refresh flag (always false here) is passed only when the
            // bitmap view is visible on screen.
            if (imageView.view.getGlobalVisibleRect(imageView.globalVisibleRect)) {
                imageView.refresh(updateCallbacks);
            } else {
                imageView.refresh();
            }
        }

        final DetailSubview detailView = contents.widgetSubview;
        if (destroyCache == false) {
            // Updates the detail view's visible rect before its pending render is cancelled.
            detailView.pageView.getLocalVisibleRect(detailView.visibleRect);
            detailView.cancelRender();
        } else {
            if (detailView.shouldRender()) {
                detailView.requestRender();
            } else {
                detailView.release();
            }
        }

        contents.searchSubview.refresh();
        contents.annotationSubview.updateLinkTransformations();

        // Update the page handler view.
        specialModeController.refreshTransform();
    }

    /**
     * Adds a listener that is called once, for the first page state other than
     * {@link PageView.PageMode#MODE_VIEW}, and refreshes the page.
     */
    public final void addOneShotPageListener(@Nullable final PageView.PageViewListener listener) {
        if (listener != null) {
            // Removes itself on the first state other than MODE_VIEW.
            pageContents.addListener(new PageView.PageViewListener() {
                @Override
                public void onPageStateChanged(@NonNull final PageView pageView, final int mode) {
                    if (mode != PageView.PageMode.MODE_VIEW) {
                        // The listener removes itself while holding the list's lock, so it fires
                        // at most once.
                        synchronized (pageView.listeners) {
                            pageView.listeners.remove(this);
                        }
                        listener.onPageStateChanged(pageView, mode);
                    }
                }
            });
        }

        // Make sure we refresh the page.
        {
            final PageView pageView = pageContents;

            final DetailSubview detailView = pageView.widgetSubview;
            if (detailView.shouldRender()) {
                detailView.requestRender();
            }

            final PageThumbnailSubview imageView = pageView.bitmapSubview;
            // The refresh runs even when no listener was given, which is how onAnnotationUpdated
            // re-renders the page.
            imageView.refresh(true);
        }
    }

    /**
     * @return the bound state for this view.
     * @throws IllegalStateException if {@link #pageState} is {@code null}.
     */
    @NonNull
    public BoundPage getState() {
        if (pageState == null) {
            throw new IllegalStateException("getState() can only be called after the page has been bound using bindPage().");
        }
        return pageState;
    }

    /**
     * Sets the {@link #textSelectionListener}.
     */
    public void setTextSelectionListener(@Nullable final TextSelectionListener listener) {
        this.textSelectionListener = listener;
    }

    /**
     * If a mode handler is active the touch events are forwarded to it, otherwise to the
     * gesture detector.
     */
    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {
        if (specialModeController.isHandlerActive()) {
            return specialModeController.dispatchTouchEvent(event);
        } else {
            return gestureHandler.gestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        // Sends a touch with null event, point and annotation; a set AnnotationTouchListener
        // receives these nulls.
        pageListener.onTouch(null, null, null);
        return true;
    }

    @Nullable
    public TextSelection getTextSelection() {
        final PageHandler handler = specialModeController.getCurrentModeHandler();
        if (handler != null && handler instanceof TextSelectionHandler) {
            return ((TextSelectionHandler) handler).textSelection;
        }
        return null;
    }

    /**
     * Sets the search results to highlight for this page.
     *
     * @param searchResults all results for the page.
     */
    public void setSearchResults(@Nullable List<SearchResult> searchResults) {
        if (pageContents != null) {
            pageContents.setSearchResults(searchResults);
        }
    }

    /** Leaves the current special mode, if any, and notifies the event bus. */
    public final void exitSpecialMode() {
        final PageHandlerView controller = specialModeController;
        if (controller.modeHandler != null) {
            final PageHandler handler = controller.modeHandler;
            // The handler is cleared before it is finished, so a call back into exitSpecialMode
            // during finish() finds no handler and posts nothing.
            controller.modeHandler = null;
            if (handler.finish()) {
                controller.refreshTransform();
            }
            // ExitSpecialMode is posted only when a handler was active.
            controller.eventBus.post(new Commands.ExitSpecialMode());
        }
    }

    /*************** Gesture listeners *****************/

    /** Listener that toggles the system bars on a single tap. */
    public final class SystemBarsGestureListener extends SimpleGestureHandler {

        @Override
        public final boolean onSingleTapConfirmed(@NonNull MotionEvent event) {
            documentView.getEventBus().post(new Commands.ToggleSystemBars(Commands.ToggleSystemBars.TOGGLE));
            return true;
        }

        @Override
        public final boolean canTap(@NonNull MotionEvent event) {
            return true;
        }
    }

    public final class TextSelectionGestureListener extends SimpleGestureHandler {

        @Override
        public final boolean canLongPress() {
            final boolean textSelectionAvailable = SharedResources.getConfig().isTextSelectionAvailable();
            // Both the global config and this layout's configuration must allow text selection.
            return textSelectionAvailable && configuration.isTextSelectionEnabled();
        }

        @Override
        public final boolean onLongPressDetected(MotionEvent event) {
            final PointF point = new PointF(event.getX(), event.getY());
            // Maps view coordinates back to PDF page coordinates before asking for text.
            MatrixUtils.mapPointInverse(point, transformMatrix(null));

            TextRange range = pageState.document.getInternal().getTextRangeAt(pageState.pageIndex, point.x, point.y);
            if (range != null) {
                final TextSelection textSelection = TextSelection.fromTextRange(pageState.document, pageState.pageIndex, new Range(range.getIndex(), range.getLength()));
                showTextSelection(PageLayout.this, textSelection);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Listener for page state changes and touches on annotations.
     */
    public final class PageLayoutListener implements PageView.TouchInterceptor {

        @Override
        public final boolean onTouch(final MotionEvent event, final PointF pdfPoint, final Annotation annotation) {
            if (annotationTouchListener != null) {
                return annotationTouchListener.onTouchAnnotation(PageLayout.this, event, pdfPoint, annotation);
            }
            return false;
        }

        @Override
        public final void onPageStateChanged(PageView pageView, int state) {
            // Any page state change hides the loading view, whatever the mode.
            loadingView.setVisibility(View.GONE);
            PageHandler modeHandler = specialModeController.getCurrentModeHandler();

            // Show the note annotation views once the page is in view mode.
            if (state == PageView.PageMode.MODE_VIEW) {
                final int childCount = getChildCount();

                for (int i = 0; i < childCount; ++i) {
                    View child = getChildAt(i);
                    if (child instanceof InteractiveAnnotationView) {
                        child.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (modeHandler != null && modeHandler instanceof InkHandler) {
                InkHandler.noOp();
            }
        }
    }

    /** Listener for page state changes and annotation touches of this layout. */
    public final PageLayoutListener pageListener = new PageLayoutListener();

    /** Stops the page from being processed and recycles working objects. */
    @Override
    public final void recycle() {
        // Unsubscribes first, so no pending callback can run on a layout whose page state is gone.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }

        pageState = null;
        annotationTouchListener = null;

        // This runs after pageState is cleared, so the special mode must be left without needing
        // the bound page.
        if (specialModeController != null) {
            exitSpecialMode();
        }

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child instanceof Recyclable) {
                ((Recyclable) child).recycle();
            }
        }
        // Children are recycled before they are removed, since the loop reads them by index.
        removeAllViews();

        if (updateSubscription != null && !updateSubscription.isUnsubscribed()) {
            updateSubscription.unsubscribe();
            updateSubscription = null;
        }
    }

    /**
     * @return the hierarchical parent for this view.
     */
    public DocumentView getParentView() {
        return documentView;
    }

    /**
     * Queries for the text for rectangle in the PDF page corresponding to given view coordinates.
     *
     * @param x horizontal coordinate.
     * @param y vertical coordinate.
     * @return text rectangle for a glyph at given view coordinates or null.
     */
    @Nullable
    public final RectF getTextRectAt(final int x, final int y) {
        // Get the page view.
        final PageView pageView = pageContents;
        if (pageView == null) {
            return null;
        }

        // Convert view coordinate to PDF coordinate.
        final Matrix pdfToView = pageView.getPDFToPageViewTransformation();
        final PointF pdfPoint = new PointF(x, y);
        MatrixUtils.mapPointInverse(pdfPoint, pdfToView);

        // Get the rect.
        final int tolerance = ViewUtils.dpToPx(pageView.getContext(), 4);
        // Tolerance is 4 dp in pixels, e.g. 8 px at density 2, and the same value widens the
        // returned rect on every side.
        final RectF textRect = pageView.pageState.document.getInternal().getTextRect(pageView.pageNumber, pdfPoint, tolerance);

        // Convert back to view coordinates.
        if (textRect != null) {
            MatrixUtils.mapRect(textRect, pdfToView);
            textRect.inset(-tolerance, -tolerance);
        }

        return textRect;
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Update the scale of the page state when the layout changed.
        if (changed) {
            // The scale is layout width over page width, e.g. 1224 px for a 612 pt page gives 2.0;
            // changes below the epsilon are ignored.
            final float newScale = (right - left) / (float) pageState.pageSize.getWidth();
            final float epsilon = 0.00001f;
            if (Math.abs(newScale - pageState.scale) > epsilon) {
                pageState.scale = newScale;
            }
        }

        // Annotations are deselected whenever the layout has no visible part on screen.
        if (!getLocalVisibleRect(visibleRect)) {
            pageEditor.deselectAnnotations(false);
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * @return The current (static) PDF rectangle for this PageLayout.
     */
    @Override
    public RectF getPDFRect() {
        // Throws NullPointerException when no page is bound.
        return pageState.pageRect;
    }

    public AnnotationController getPageEditor() {
        return pageEditor;
    }

    /** Reloads the annotations of the bound page after an annotation was updated. */
    static void onAnnotationUpdated(PageLayout layout, Annotation annotation) {
        if (layout.pageState != null) {
            // The list updater always runs first, so the note and refresh actions see the updated
            // controller list.
            Observable<List<Annotation>> observable = layout.loadAnnotations().doOnNext(layout.createAnnotationsUpdater());
            Observable<List<Annotation>> updatedObservable;
            if (annotation.getType() == AnnotationType.NOTE) {
                updatedObservable = observable.doOnNext(layout.createNoteAnnotationsUpdater((NoteAnnotation) annotation));
            } else {
                // Ink and free text annotations refresh their existing views; other non-note types
                // only re-render the page through addOneShotPageListener.
                updatedObservable = annotation.getType() == AnnotationType.INK
                        || annotation.getType() == AnnotationType.FREETEXT
                        ? observable.doOnNext(new AnnotationViewRefreshAction(layout, annotation)) : observable;
                layout.addOneShotPageListener(null);
            }
            // The subscription is stored so the next load or recycle can cancel it.
            layout.updateSubscription = updatedObservable.subscribe();
        }
    }

    /** Updates the active text selection handler or enters text selection mode. */
    static void showTextSelection(PageLayout layout, TextSelection selection) {
        // An active text selection handler keeps its selection mode and only gets the new
        // selection.
        if (layout.specialModeController.isHandlerActive() && layout.specialModeController.getCurrentModeHandler() instanceof TextSelectionHandler) {
            final TextSelectionHandler handler = (TextSelectionHandler) layout.specialModeController.getCurrentModeHandler();
            handler.setSelection(selection, handler.selectionMode);
            return;
        }
        // Otherwise entering the mode goes through the event bus, not directly through the
        // controller.
        layout.eventBus.post(new Commands.EnterSpecialMode(new TextSelectionHandler(layout.textSelectionListener, selection), layout.pageState.pageIndex));
    }

    /** Adds, updates or removes the view of a note annotation. */
    static void updateNoteAnnotationView(PageLayout layout, NoteAnnotation noteAnnotation, boolean removeUpdatedAnnotation) {
        InteractiveAnnotationView annotationView = layout.findAnnotationView(noteAnnotation);
        if (removeUpdatedAnnotation) {
            if (annotationView != null) {
                layout.removeView(annotationView);
                annotationView.recycle();
            }
        } else {
            if (annotationView != null) {
                annotationView.refresh();
                // Assumes the view was added with PageRectLayoutParams; the bounding box moves the
                // view on the next layout.
                final PageRectLayoutParams layoutParams = (PageRectLayoutParams) annotationView.getLayoutParams();
                layoutParams.pageRect.set(noteAnnotation.getBoundingBox());
            } else {
                annotationView = layout.annotationViewPool.obtain(new InteractiveAnnotationViewFactory(layout));
                annotationView.setAnnotation(noteAnnotation);

                // Note views get a fixed square content size from the dimension resource, whatever
                // the bounding box.
                final float size = layout.getResources().getDimensionPixelSize(R.dimen.pspdf__view_annotation_size);
                final PageRectLayoutParams layoutParams = new PageRectLayoutParams(noteAnnotation.getBoundingBox(),
                                                                                   PageRectLayoutParams.DisplayMode.AUTO);
                layoutParams.contentSize = new Size(size, size);

                layout.addView(annotationView, layoutParams);

                // Keep the new view hidden while nothing of the page has been rendered.
                final PageView pageContents = layout.pageContents;
                // Hidden until either the render or the bitmap subview has rendered;
                // onPageStateChanged shows it later.
                if ((pageContents.renderSubview.rendered.get() || pageContents.bitmapSubview.rendered.get()) == false) {
                    annotationView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /** Removes and recycles all note annotation views. */
    static void removeNoteAnnotationViews(PageLayout layout) {
        // Iterate backwards since removing a child shifts the following ones.
        for (int i = layout.getChildCount() - 1; i >= 0; --i) {
            final View child = layout.getChildAt(i);
            if (child instanceof InteractiveAnnotationView) {
                layout.removeView(child);
                ((InteractiveAnnotationView) child).recycle();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes every touch from the children, so all events go to this layout's onTouchEvent.
        return true;
    }
}
