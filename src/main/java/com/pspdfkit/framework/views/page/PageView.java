/*
 * Draws one page by layering its subviews: a thumbnail or full render as the base, the widget
 * bitmap on top, then link annotations and search highlights. Touches go through a gesture group
 * built from the annotation subview's handler and a page listener. A tap on an annotation sets
 * touchConsumed, so the single-tap confirmation that follows is dropped. Any other tap is mapped
 * into PDF coordinates and passed to the touch interceptor with no annotation. Each subview copies
 * the page's display settings when it is built, and recycle releases every subview.
 */
package com.pspdfkit.framework.views.page;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.text.SearchResult;
import com.pspdfkit.framework.utilities.MatrixUtils;
import com.pspdfkit.framework.views.page.subview.DetailSubview;
import com.pspdfkit.framework.views.page.subview.PageAnnotationView;
import com.pspdfkit.framework.views.page.subview.PageRenderSubview;
import com.pspdfkit.framework.views.page.subview.PageSearchSubview;
import com.pspdfkit.framework.views.page.subview.PageThumbnailSubview;
import com.pspdfkit.framework.views.utils.Recyclable;
import com.pspdfkit.framework.views.utils.gestures.GestureHandler;
import com.pspdfkit.framework.views.utils.gestures.SimpleGestureHandler;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A view which draws the contents of an individual page.
 */
public final class PageView extends View implements Recyclable {

    /**
     * The three modes are numbered 1 to 3. Source retention means the annotation only guides lint
     * checks of int arguments and is gone at runtime.
     */
    @IntDef({ PageMode.MODE_VIEW, PageMode.MODE_EDIT, PageMode.MODE_ANNOTATE })
    @Retention(RetentionPolicy.SOURCE)
    public @interface PageMode {
        int MODE_VIEW = 1;
        int MODE_EDIT = 2;
        int MODE_ANNOTATE = 3;
        // Lists every mode in view, edit, annotate order, so callers can iterate over them.
        int[] MODES = new int[] { MODE_VIEW, MODE_EDIT, MODE_ANNOTATE };
    }
    /**
     * The state of the page, taken from the parent layout.
     */
    final PageLayout.BoundPage pageState;
    /**
     * Copied once from the bound page's pageIndex, so it does not follow later changes to that
     * state object.
     */
    final int pageNumber;

    private final int paperColor;
    private final boolean invertColors;
    private final boolean toGrayscale;

    private final PageLayout parentView;
    PageRenderSubview renderSubview;
    PageThumbnailSubview bitmapSubview;
    DetailSubview widgetSubview;
    PageSearchSubview searchSubview;
    PageAnnotationView annotationSubview;
    private final SimpleGestureHandler.ListGestureHandler gestureGroup;

    public interface PageViewListener {
        void onPageStateChanged(PageView pageView, int stateFlags);
    }

    public interface TouchInterceptor extends PageViewListener {
        /**
         * Handle a touch event on this page.
         */
        boolean onTouch(MotionEvent e, PointF touchPoint, Annotation annotation);
    }

    /**
     * Copy-on-write lets notifyListeners iterate while another thread adds a listener.
     */
    final List<PageViewListener> listeners = new CopyOnWriteArrayList<>();
    private final TouchInterceptor touchInterceptor;

    public PageView(final @NonNull PageLayout parentView, final TouchInterceptor touchInterceptor,
                    int paperColor, boolean invertColors, boolean toGrayscale, EventBus eventBus) {
        super(parentView.getContext());
        this.pageState = parentView.getState();
        this.parentView = parentView;
        this.pageNumber = this.pageState.pageIndex;
        this.touchInterceptor = touchInterceptor;
        // TouchInterceptor extends PageViewListener, so the interceptor also receives every state
        // change, and it is the first listener notified.
        this.addListener(this.touchInterceptor);
        this.paperColor = paperColor;
        this.invertColors = invertColors;
        this.toGrayscale = toGrayscale;

        // The subviews must be created after paperColor, invertColors and toGrayscale are set,
        // because the SubviewBase constructor reads those fields from this view.
        this.renderSubview = new PageRenderSubview(this, this.pageState);
        this.bitmapSubview = new PageThumbnailSubview(this, this.pageState);
        this.widgetSubview = new DetailSubview(this, this.pageState);
        this.searchSubview = new PageSearchSubview(this, this.pageState);
        this.annotationSubview = new PageAnnotationView(this, this.pageState, eventBus, new AnnotationTouchHandler());
        // The annotation subview's gesture handler comes before the page listener in this list,
        // and the touchConsumed flag depends on annotation taps being seen first.
        this.gestureGroup = new SimpleGestureHandler.ListGestureHandler(Arrays.asList(this.annotationSubview.gestureHandler, new PageGestureListener()));
    }

    /**
     * Settings are copied from the PageView only in the constructor. pageNumber is public and not
     * final, so a subview may diverge from its page after creation.
     */
    public static abstract class SubviewBase implements Recyclable {
        public final PageView pageView;
        public final PageLayout.BoundPage boundPage;
        public int pageNumber;
        public int paperColor;
        public boolean invertColors;
        public boolean toGrayscale;

        public SubviewBase(PageView view, PageLayout.BoundPage pageState) {
            this.pageView = view;
            this.pageNumber = this.pageView.pageNumber;
            this.paperColor = this.pageView.paperColor;
            this.invertColors = this.pageView.invertColors;
            this.toGrayscale = this.pageView.toGrayscale;
            this.boundPage = pageState;
        }

        /** Drops what the subview holds for its page. */
        public abstract void release();

        @Override
        public void recycle() {
            // Recycling a subview is the same as releasing its page data.
            release();
        }
    }

    public final void addListener(final @NonNull PageViewListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Listeners are called in registration order on the caller's thread, with the same flags
     * passed to each one.
     */
    public final void notifyListeners(final int stateFlags) {
        synchronized (this.listeners) {
            for (final PageViewListener listener : this.listeners) {
                listener.onPageStateChanged(this, stateFlags);
            }
        }
    }

    /**
     * Initialize the renderer.
     */
    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The renderer only starts once the view has a real size. If the view is attached before
        // layout, onSizeChanged starts it later.
        if (this.getWidth() > 0 && this.getHeight() > 0) {
            this.renderSubview.onAttachedToWindow();
        }
    }

    /**
     * Starts the renderer once a view attached before layout receives its first real size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: the view is attached at 0x0 and then laid out at 800x1200 with oldw=0, so the
        // renderer starts. A later resize from 800x1200 to 600x900 does not restart it. The window
        // token check skips views that are not attached.
        if ((oldw <= 0 || oldh <= 0) && w > 0 && h > 0 && this.getWindowToken() != null) {
            this.renderSubview.onAttachedToWindow();
        }
    }

    @UiThread
    @Override
    protected final void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        boolean drewRender = false;

        // An aligned widget bitmap covers the whole page on its own, so the thumbnail and full
        // render are skipped.
        if (this.widgetSubview.isBitmapAligned()) {
            drewRender = true;
            this.widgetSubview.drawBitmap(canvas);
        } else {
            // If we have a thumbnail, draw it.
            drewRender = this.bitmapSubview.draw(canvas);

            // try showing the previous render if a new one isn't ready yet
            if (!drewRender) {
                // The full render is only tried when no thumbnail was drawn.
                drewRender = this.renderSubview.draw(canvas);
            }

            // If we rendered either a thumbnail or page render, draw the widget subview on top.
            if (drewRender) {
                this.widgetSubview.drawBitmap(canvas);
            }
        }

        // Links and search highlights are only drawn over real page content, never over an empty
        // page.
        if (drewRender) {
            this.annotationSubview.drawLinkAnnotations(canvas);
            this.searchSubview.draw(canvas);
        }
    }

    /**
     * Returns the gesture handler for this view.
     */
    public GestureHandler getGestureReceiver() {
        return this.gestureGroup;
    }

    /**
     * Release the resources related to this view.
     */
    @UiThread
    @Override
    public void recycle() {
        // Every subview is released so that none keeps page data once the view is reused.
        this.renderSubview.recycle();
        this.bitmapSubview.recycle();
        this.widgetSubview.recycle();
        this.searchSubview.recycle();
        this.annotationSubview.recycle();
    }

    /**
     * @return the effective transformation matrix from the PDF coordinate system to the view's coordinate system.
     */
    public Matrix getPDFToPageViewTransformation() {
        return this.parentView.transformMatrix(null);
    }

    /**
     * @return our parent view.
     */
    public PageLayout getParentView() {
        return parentView;
    }

    /**
     * Set by an annotation tap and cleared by the next single-tap confirmation, so one tap never
     * reaches the interceptor twice.
     */
    private boolean touchConsumed = false;

    private final class AnnotationTouchHandler implements PageAnnotationView.OnAnnotationTapListener {
        @Override public boolean onAnnotationTapped(@NonNull Annotation annotation, @NonNull MotionEvent event, @NonNull PointF point) {
            PageView.this.touchConsumed = true;
            return PageView.this.touchInterceptor.onTouch(event, point, annotation);
        }
    }

    private final class PageGestureListener extends SimpleGestureHandler {
        @Override public boolean onSingleTapConfirmed(@NonNull final MotionEvent event) {
            // The flag is reset here, so only a single confirmation is ever dropped.
            if (PageView.this.touchConsumed) {
                PageView.this.touchConsumed = false;
                return false;
            }
            PointF point = new PointF(event.getX(), event.getY());
            // The view point is run through the inverse of the PDF-to-view matrix, which turns it
            // into page coordinates.
            MatrixUtils.mapPointInverse(point, PageView.this.getPDFToPageViewTransformation());
            // A null annotation tells the interceptor that the tap landed on the page itself.
            return touchInterceptor.onTouch(event, point, null);
        }

        @Override public boolean canTap(@NonNull final MotionEvent event) { return true; }
    }

    @Override
    public boolean performClick() {
        // Accessibility clicks reach the interceptor with no event, point or annotation, and the
        // click is always reported as handled.
        this.touchInterceptor.onTouch(null, null, null);
        return true;
    }

    public final void setSearchResults(List<SearchResult> results) {
        searchSubview.setSearchResults(results);
    }
}
