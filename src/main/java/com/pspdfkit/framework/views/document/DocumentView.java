/*
 * ViewGroup that lays out and scrolls a document's pages. It creates its ScrollManager on the
 * first layout with a real size, and recreates it when the size changes. It keeps one PageLayout
 * child for the current page, its neighbours and every page inside the viewport, and takes removed
 * layouts from a reuse pool. Commands and search results arrive over the EventBus. Touches feed a
 * scale detector and a gesture detector that drive the scroll manager, and each page change is
 * reported once to the bus and to the DocumentListener.
 */
package com.pspdfkit.framework.views.document;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.Commands;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.document.ActionResolver;
import com.pspdfkit.framework.text.SearchResult;
import com.pspdfkit.framework.views.document.manager.ContinuousScrollManager;
import com.pspdfkit.framework.views.document.manager.HorizontalScrollManager;
import com.pspdfkit.framework.views.document.manager.PagedScrollManager;
import com.pspdfkit.framework.views.document.manager.ScrollManager;
import com.pspdfkit.framework.views.document.manager.VerticalPagedScrollManager;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.listeners.TextSelectionListener;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Shows the pages of a document: one {@link PageLayout} child per visible page, placed and
 * scrolled by the {@link ScrollManager} that the configuration's scroll direction and mode pick.
 */
public class DocumentView extends ViewGroup {

    /**
     * Set by setDocument; onPageChanged posts to it, so setDocument must come first.
     */
    public EventBus eventBus;

    private PSPDFDocument document;
    private PSPDFConfiguration configuration;
    private ScrollManager scrollManager;
    private DocumentListener documentListener;
    private TextSelectionListener textSelectionListener;
    /**
     * setDocument only adds to it, and only clearDocument clears it.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /** Recycled page layouts waiting for reuse. */
    private final List<PageLayout> recycledLayouts = new ArrayList<>();
    /** The page last reported as shown. */
    private int page = -1;
    /** Page asked for before the view had a size. */
    private int pendingPage = 0;
    /**
     * Becomes true only when enterSpecialMode finds the target page, and false on ExitSpecialMode.
     */
    private boolean editingMode;
    /**
     * Reset on each ACTION_DOWN and set by onFling, so on ACTION_UP it tells whether the gesture
     * ended in a fling.
     */
    private boolean flinging;
    /**
     * Null means no search is active, which is not the same as an empty result list.
     */
    private List<SearchResult> searchResults;
    /**
     * The size the current scrollManager was built for; a different size in onLayout rebuilds it.
     */
    private int viewWidth;
    private int viewHeight;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public DocumentView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new ScrollGestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
    }

    /** Shows the document; listener gets page changes and clicks. */
    public void setDocument(PSPDFDocument document, PSPDFConfiguration configuration, EventBus eventBus, DocumentListener listener) {
        this.document = document;
        this.configuration = configuration;
        this.eventBus = eventBus;
        this.documentListener = listener;
        // This subscription does not use the main-thread variant, so the handler posts setPage to
        // the UI thread. quickSnap maps to an unanimated jump.
        subscriptions.add(eventBus.eventsWithType(Commands.ShowPage.class).subscribe(new Action1<Commands.ShowPage>() {
            @Override
            public void call(final Commands.ShowPage event) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setPage(event.page, !event.quickSnap);
                    }
                });
            }
        }));
        subscriptions.add(eventBus.eventsWithTypeMainThread(Commands.EnterSpecialMode.class).subscribe(new Action1<Commands.EnterSpecialMode>() {
            @Override
            public void call(Commands.EnterSpecialMode event) {
                enterSpecialMode(event);
            }
        }));
        subscriptions.add(eventBus.eventsWithTypeMainThread(Commands.ExitSpecialMode.class).subscribe(new Action1<Commands.ExitSpecialMode>() {
            @Override
            public void call(Commands.ExitSpecialMode event) {
                editingMode = false;
                // Every bound page leaves the special mode, not just the one that entered it.
                for (int i = 0; i < getChildCount(); i++) {
                    getChildPageLayout(i).exitSpecialMode();
                }
            }
        }));
        subscriptions.add(eventBus.eventsWithTypeMainThread(Commands.ClearSelectedAnnotations.class).subscribe(new Action1<Commands.ClearSelectedAnnotations>() {
            @Override
            public void call(Commands.ClearSelectedAnnotations event) {
                for (int i = 0; i < getChildCount(); i++) {
                    getChildPageLayout(i).getPageEditor().deselectAnnotations(false);
                }
            }
        }));
        subscriptions.add(eventBus.eventsWithTypeMainThread(Events.NewSearchResults.class).subscribe(new Action1<Events.NewSearchResults>() {
            @Override
            public void call(Events.NewSearchResults event) {
                setSearchResults(event.results);
            }
        }));
        subscriptions.add(eventBus.eventsWithTypeMainThread(Commands.ClearSearchResults.class).subscribe(new Action1<Commands.ClearSearchResults>() {
            @Override
            public void call(Commands.ClearSearchResults event) {
                setSearchResults(null);
            }
        }));
        new ActionResolver(getContext(), this);
        // The scroll manager needs the view size, so it is built in the layout pass this requests.
        requestLayout();
    }

    /** Drops the document and its pages. */
    public void clearDocument() {
        // After this, bus events stop reaching the view. The configuration, bus and pendingPage
        // stay as they were.
        subscriptions.clear();
        // Index 0 is taken each time because recycleLayout removes that child.
        while (getChildCount() > 0) {
            recycleLayout(getChildPageLayout(0));
        }
        document = null;
        scrollManager = null;
        searchResults = null;
        page = -1;
    }

    public void setTextSelectionListener(TextSelectionListener listener) {
        this.textSelectionListener = listener;
        // Pages bound later get the listener in bindVisiblePages.
        for (int i = 0; i < getChildCount(); i++) {
            getChildPageLayout(i).setTextSelectionListener(listener);
        }
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public PSPDFDocument getDocument() {
        return document;
    }

    public PSPDFConfiguration getConfiguration() {
        return configuration;
    }

    public int getPage() {
        // Before the first layout this returns the page asked for through setPage.
        return scrollManager != null ? scrollManager.getCurrentPage() : pendingPage;
    }

    public int getPageCount() {
        return document != null ? document.getPageCount() : 0;
    }

    public void setPage(int page, boolean animated) {
        // Out-of-range pages and calls made with no document are ignored.
        if (document == null || page < 0 || page >= document.getPageCount()) {
            return;
        }
        if (scrollManager == null) {
            // Before layout, the page is stored and applied in onLayout. setPage(7) then makes the
            // new manager start at page 7.
            pendingPage = page;
            return;
        }
        scrollManager.scrollToPage(page, animated);
        if (!animated) {
            // A jump takes effect at once instead of on the next frame.
            scrollManager.updateScrollAnimation();
        }
        bindVisiblePages();
        onPageChanged(scrollManager.getCurrentPage());
    }

    public boolean isInEditingMode() {
        return editingMode;
    }

    /** Maps PDF coordinates of the page to coordinates in its page layout; null before layout. */
    public Matrix transformPageMatrix(int page, Matrix matrix) {
        // Null before the first layout.
        return scrollManager != null ? scrollManager.getPageMatrix(page, matrix) : null;
    }

    public PageLayout getPageLayout(int page) {
        for (int i = 0; i < getChildCount(); i++) {
            final PageLayout layout = getChildPageLayout(i);
            // Linear search through the bound children; null when the page has no layout.
            if (layout.pageState != null && layout.pageState.pageIndex == page) {
                return layout;
            }
        }
        return null;
    }

    public PageLayout getPageLayoutForPage(int page) {
        return getPageLayout(page);
    }

    public PageLayout getChildPageLayout(int index) {
        return (PageLayout) getChildAt(index);
    }

    /** Called by the scroll managers before they move the pages. */
    public void beginScrollUpdate() {
        bindVisiblePages();
    }

    public void prepareScrollUpdate() {
        bindVisiblePages();
    }

    /** The page under the scroll position while scrolling between pages. */
    public void onPageScrolled(int page) {
        // Pages are bound only when the scrolled-to page has no layout yet.
        if (getPageLayout(page) == null) {
            bindVisiblePages();
        }
    }

    /** Reports a new current page to the event bus and the document listener. */
    public void onPageChanged(int newPage) {
        // page starts at -1, so the first report always goes out; repeats of the same page are
        // dropped.
        if (newPage == page || document == null) {
            return;
        }
        page = newPage;
        // The bus is notified first, then the listener.
        eventBus.post(new Events.OnPageChanged(newPage));
        if (documentListener != null) {
            documentListener.onPageChanged(document, newPage);
        }
    }

    // Layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent offers; a size of zero makes onLayout return early.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Without a document or a positive size, no manager is built and no pages are bound.
        if (document == null || r - l <= 0 || b - t <= 0) {
            return;
        }
        // The manager is rebuilt on the first layout or on any resize. Turning 1080x1920 into
        // 1920x1080 builds a new manager that keeps the current page.
        if (scrollManager == null || r - l != viewWidth || b - t != viewHeight) {
            viewWidth = r - l;
            viewHeight = b - t;
            // The page is read before the old manager is replaced.
            final int currentPage = scrollManager != null ? scrollManager.getCurrentPage() : pendingPage;
            // All pages are dropped because their sizes and positions depend on the view size.
            while (getChildCount() > 0) {
                recycleLayout(getChildPageLayout(0));
            }
            scrollTo(0, 0);
            scrollManager = createScrollManager(r - l, b - t);
            // updateScrollAnimation applies the jump now instead of on a later frame.
            scrollManager.scrollToPage(currentPage, false);
            scrollManager.updateScrollAnimation();
        }
        bindVisiblePages();
        // Every bound page is measured and placed again by the current manager.
        for (int i = 0; i < getChildCount(); i++) {
            scrollManager.measurePage(getChildPageLayout(i));
            scrollManager.layoutPage(getChildPageLayout(i));
        }
        onPageChanged(scrollManager.getCurrentPage());
    }

    private ScrollManager createScrollManager(int width, int height) {
        // Horizontal and per-page gives PagedScrollManager, vertical and per-page gives
        // VerticalPagedScrollManager, horizontal and continuous gives HorizontalScrollManager, and
        // vertical and continuous gives ContinuousScrollManager.
        final boolean horizontal = configuration.getScrollDirection() == PageScrollDirection.HORIZONTAL;
        final boolean perPage = configuration.getScrollMode() == PageScrollMode.PER_PAGE;
        // Zooming out below the fitted size is allowed only when the page bounces back.
        final float minZoom = configuration.shouldZoomOutBounce() ? 0.5f : 1f;
        final float maxZoom = configuration.getMaxZoomScale();
        final int spacing = configuration.getPagePadding();
        if (horizontal && perPage) {
            return new PagedScrollManager(this, width, height, minZoom, maxZoom, spacing);
        } else if (perPage) {
            return new VerticalPagedScrollManager(this, width, height, minZoom, maxZoom, spacing);
        } else if (horizontal) {
            return new HorizontalScrollManager(this, width, height, minZoom, maxZoom, spacing);
        } else {
            return new ContinuousScrollManager(this, width, height, minZoom, maxZoom, spacing);
        }
    }

    /** Keeps one page layout for each page on screen and its neighbours of the current page. */
    private void bindVisiblePages() {
        if (scrollManager == null) {
            return;
        }
        final int current = scrollManager.getCurrentPage();
        // The loop runs backwards because recycleLayout removes children, which keeps the lower
        // indices valid.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final PageLayout layout = getChildPageLayout(i);
            if (!shouldShow(layout.pageState.pageIndex, current)) {
                recycleLayout(layout);
            }
        }
        // Every page of the document is checked on each call, and computeScroll calls this every
        // frame.
        for (int p = 0; p < document.getPageCount(); p++) {
            if (shouldShow(p, current) && getPageLayout(p) == null) {
                // A layout from the reuse pool is taken when there is one; otherwise a new one is
                // made.
                final PageLayout layout = recycledLayouts.isEmpty() ? new PageLayout(getContext()) : recycledLayouts.remove(0);
                layout.bindPage(this, new PageLayout.BoundPage(document, scrollManager.getPageSize(p), p, scrollManager.getZoom(p)), eventBus,
                        configuration);
                layout.setTextSelectionListener(textSelectionListener);
                // Annotation touches on the page go through dispatchPageClick.
                layout.annotationTouchListener = new PageLayout.AnnotationTouchListener() {
                    @Override
                    public boolean onTouchAnnotation(PageLayout pageLayout, MotionEvent event, PointF pdfPoint, Annotation annotation) {
                        return dispatchPageClick(pageLayout, event, pdfPoint, annotation);
                    }
                };
                if (searchResults != null) {
                    // Each page gets only its own results.
                    layout.setSearchResults(resultsForPage(p));
                }
                // addViewInLayout does not request a new layout, so the page is measured and
                // placed by hand right after it is added.
                addViewInLayout(layout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
                scrollManager.measurePage(layout);
                scrollManager.layoutPage(layout);
                layout.updateView(false);
            }
        }
    }

    private boolean shouldShow(int page, int current) {
        // The current page and the pages next to it are always kept; with current 5, pages 4, 5
        // and 6 stay bound.
        if (Math.abs(page - current) <= 1) {
            return true;
        }
        // Other pages are kept only if their scaled rect overlaps the scrolled viewport. The
        // comparisons are strict, so a page that only touches an edge is dropped.
        final int x = scrollManager.getPageX(page);
        final int y = scrollManager.getPageY(page);
        // The width is the page width times its zoom, while the height comes straight from
        // getPageHeight.
        final int width = (int) (scrollManager.getPageSize(page).getWidth() * scrollManager.getZoom(page));
        final int height = scrollManager.getPageHeight(page);
        return x < getScrollX() + getWidth() && x + width > getScrollX() && y < getScrollY() + getHeight() && y + height > getScrollY();
    }

    private void recycleLayout(PageLayout layout) {
        removeViewInLayout(layout);
        // The layout is detached before recycling and then pooled for bindVisiblePages.
        layout.recycle();
        recycledLayouts.add(layout);
    }

    private boolean dispatchPageClick(PageLayout layout, MotionEvent event, PointF pdfPoint, Annotation annotation) {
        // With no listener or an unbound layout, the touch is reported as not handled.
        if (documentListener == null || layout.pageState == null) {
            return false;
        }
        if (documentListener.onPageClick(document, layout.pageState.pageIndex, event, pdfPoint, annotation)) {
            return true;
        }
        // The document click is tried only when the page click is not handled and no annotation
        // was hit.
        return annotation == null && documentListener.onDocumentClick();
    }

    private void enterSpecialMode(Commands.EnterSpecialMode event) {
        // NO_PAGE_SET means the current page.
        final int target = event.pageNumber != Commands.EnterSpecialMode.NO_PAGE_SET ? event.pageNumber : getPage();
        final PageLayout layout = getPageLayout(target);
        // If the target page has no layout, the command is dropped and editingMode stays as it
        // was.
        if (layout == null) {
            return;
        }
        editingMode = true;
        // The handler and bus are set on the controller before attach, and the transform is
        // refreshed once the handler is attached.
        layout.specialModeController.modeHandler = event.modeHandler;
        layout.specialModeController.setEventBus(eventBus);
        event.modeHandler.attach(layout, eventBus);
        layout.specialModeController.refreshTransform();
    }

    private void setSearchResults(List<SearchResult> results) {
        this.searchResults = results;
        for (int i = 0; i < getChildCount(); i++) {
            final PageLayout layout = getChildPageLayout(i);
            // Null clears the results on every page.
            layout.setSearchResults(results != null ? resultsForPage(layout.pageState.pageIndex) : null);
        }
    }

    private List<SearchResult> resultsForPage(int page) {
        final List<SearchResult> pageResults = new ArrayList<>();
        // Called only while searchResults is non-null.
        for (SearchResult result : searchResults) {
            if (result.pageNumber == page) {
                pageResults.add(result);
            }
        }
        return pageResults;
    }

    // Scrolling

    @Override
    public void computeScroll() {
        if (scrollManager == null) {
            return;
        }
        // updateScrollAnimation is true while the scroll is still moving, so the next frame is
        // scheduled.
        if (scrollManager.updateScrollAnimation()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
        // Pages are bound and the page is reported on every frame, animated or not.
        bindVisiblePages();
        onPageChanged(scrollManager.getCurrentPage());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Until a scroll manager exists, touches go straight to the children.
        if (scrollManager == null) {
            return super.dispatchTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            flinging = false;
        }
        // The scale detector sees every event. The gesture detector is skipped during a pinch, so
        // the fingers moving apart do not also scroll.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Children still receive the event, but this view returns true for every event.
        super.dispatchTouchEvent(event);
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // When a gesture ends, the scroll state is reset; the page snaps into place unless the
            // gesture was a fling.
            scrollManager.resetScrollState(true);
            // A fling already heads for its page; otherwise the page snaps into place.
            if (!flinging) {
                scrollManager.updateLayout();
            }
            ViewCompat.postInvalidateOnAnimation(this);
        }
        return true;
    }

    private final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Touching down stops a running fling; returning true keeps the detector delivering
            // the rest of the gesture.
            scrollManager.stopFling();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector distances are the old position minus the new one, so a finger moving
            // 30 px left scrolls the content 30 px right; fractions are truncated.
            return scrollManager.scrollBy((int) distanceX, (int) distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            flinging = true;
            // The velocity is negated because the content scrolls against the finger, so a
            // leftward fling of -2000 becomes +2000.
            return scrollManager.fling((int) -velocityX, (int) -velocityY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double-tap handling, such as zooming, belongs to the scroll manager.
            return scrollManager.handleTap((int) e.getX(), (int) e.getY());
        }
    }

    private final class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return scrollManager.beginScale((int) detector.getFocusX(), (int) detector.getFocusY());
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zoom changes around the pinch focus, and the listener gets the current page's zoom
            // after each step.
            final boolean scaled = scrollManager.zoomByScale(detector.getScaleFactor(), (int) detector.getFocusX(), (int) detector.getFocusY());
            if (documentListener != null) {
                documentListener.onDocumentZoomed(document, getPage(), scrollManager.getZoom(getPage()));
            }
            return scaled;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // As in dispatchTouchEvent, the scroll state is reset and the layout settles when the
            // pinch ends.
            scrollManager.resetScrollState(true);
            scrollManager.updateLayout();
        }
    }
}
