/*
 * Loads a page's annotations, draws its link annotations and dispatches taps on them. The
 * constructor loads the annotations and reloads them whenever the event bus reports an annotation
 * update for this page. Each load keeps the full list for hit testing and wraps the link
 * annotations in renderers held in linkAnnotations, a list that every reader and writer
 * synchronizes on. The nested touch handler finds the link or annotation under a touch, offers
 * taps to the tap listener first and falls back to the link's own event. release unsubscribes both
 * subscriptions and clears the links.
 */
package com.pspdfkit.framework.views.page.subview;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.SharedResources;
import com.pspdfkit.framework.annotations.AnnotationHolder;
import com.pspdfkit.framework.annotations.drawing.LinkAnnotationRenderer;
import com.pspdfkit.framework.utilities.MatrixUtils;
import com.pspdfkit.framework.utilities.ThreadUtils;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.utilities.rx.ErrorLoggingSubscriber;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.page.PageView;
import com.pspdfkit.framework.views.utils.gestures.GestureHandler;
import com.pspdfkit.framework.views.utils.gestures.SimpleGestureHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public final class PageAnnotationView extends PageView.SubviewBase {
    /**
     * Returning true marks the tap as handled, and the tapped link's own event is then not fired.
     */
    public interface OnAnnotationTapListener {
        boolean onAnnotationTapped(Annotation annotation, MotionEvent event, PointF pdfCoordinates);
    }

    public final GestureHandler gestureHandler;

    final EventBus eventBus;
    final OnAnnotationTapListener tapListener;

    /**
     * Renderers for the page's link annotations; every access synchronizes on this list, since it
     * is replaced from the load callback while drawing and touch code iterate it.
     */
    final List<AnnotationHolder> linkAnnotations;
    /**
     * Full annotation list from the latest load, or null while a load is pending; findAnnotationAt
     * finds nothing while it is null.
     */
    List<Annotation> annotations;

    private AnnotationRenderConfiguration renderConfiguration;
    private Subscription renderSubscription;
    private Subscription annotationSubscription;

    public PageAnnotationView(PageView pageView, PageLayout.BoundPage pageInfo, EventBus eventBus, OnAnnotationTapListener onTapListener) {
        super(pageView, pageInfo);

        this.eventBus = eventBus;
        this.gestureHandler = new AnnotationTouchHandler();
        this.tapListener = onTapListener;
        this.linkAnnotations = new ArrayList<>();

        // Falls back to a default render configuration when the document configuration supplies
        // none.
        renderConfiguration = pageView.getParentView().getParentView().getConfiguration().getAnnotationRenderConfiguration();
        if(renderConfiguration == null) {
            renderConfiguration = new AnnotationRenderConfiguration.Builder(pageView.getContext()).build();
        }

        // Without a parent layout nothing is loaded and no update subscription is made, so the
        // view shows no links and accepts no taps.
        PageLayout pageLayout = pageView.getParentView();
        if(pageLayout != null) {
            loadAnnotations();

            int pageNumber = pageLayout.getState().pageIndex;
            // The page index is captured once here, so update events for any other page are
            // filtered out.
            annotationSubscription = eventBus.eventsWithType(Events.OnAnnotationUpdated.class)
                    .filter(event -> event.pageNumber == pageNumber)
                    .subscribe(event -> loadAnnotations());
        }
    }

    /**
     * Returns true only when the list was non-empty and its links were drawn.
     */
    public final boolean drawLinkAnnotations(Canvas canvas) {
        synchronized (linkAnnotations) {
            if (linkAnnotations.size() > 0) {
                Iterator<AnnotationHolder> it = linkAnnotations.iterator();
                while (it.hasNext()) {
                    AnnotationHolder link = it.next();
                    link.draw(pageView.getContext(), renderConfiguration, canvas);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Recomputes each link's screen rect from the current PDF-to-view matrix; findLinkAt tests
     * against these rects, so they are stale after a page transform change until this runs.
     */
    public final void updateLinkTransformations() {
        synchronized (linkAnnotations) {
            Matrix pdfToPageView = pageView.getPDFToPageViewTransformation();
            for (AnnotationHolder link : linkAnnotations) {
                link.pageRect.updateDisplay(pdfToPageView);
            }
        }
    }

    @Override
    public final void release() {
        if(renderSubscription != null) {
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }

        if(annotationSubscription != null) {
            annotationSubscription.unsubscribe();
            annotationSubscription = null;
        }

        synchronized (linkAnnotations) {
            linkAnnotations.clear();
        }
    }

    final void loadAnnotations() {
        // Cleared first so no annotation is hit-tested against an old list while the new one
        // loads.
        annotations = null;
        Observable<List<Annotation>> annotationsObservable = boundPage.document.getInternal().getAnnotationProvider().getAnnotationsAsync(pageNumber);
        SharedResources.ensureInitialized();
        // Any earlier load still in flight is unsubscribed first, so only the latest load delivers.
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
        }
        // The full list is saved in doOnNext before filtering, so annotations holds every type
        // while linkAnnotations ends up with only LINK ones.
        renderSubscription = annotationsObservable
                .subscribeOn(ThreadUtils.instance.threadPool.getScheduler(5))
                .doOnNext(annotationList -> annotations = annotationList)
                .flatMap(Observable::from)
                .filter(annotation -> annotation.getType() == AnnotationType.LINK)
                .<AnnotationHolder>map(annotation -> new LinkAnnotationRenderer((LinkAnnotation) annotation))
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorLoggingSubscriber<List<AnnotationHolder>>() {
                    @Override
                    public void onNext(List<AnnotationHolder> links) {
                        synchronized (linkAnnotations) {
                            // Replaces rather than appends, so repeated loads never leave
                            // duplicate links.
                            linkAnnotations.clear();
                            linkAnnotations.addAll(links);
                        }

                        // Fresh renderers have no screen rects yet, so they are transformed before
                        // the redraw and before any hit test can use them.
                        updateLinkTransformations();
                        pageView.invalidate();
                    }
                });
    }

    /**
     * Tracks the link under the current touch from down until show-press or cancel; canLongPress
     * is true only while a link is tracked, though long presses are never consumed.
     */
    final class AnnotationTouchHandler extends SimpleGestureHandler {

        private AnnotationHolder selectedLinkAnnotation;

        @Override
        public final void onDown(MotionEvent e) {
            if (selectedLinkAnnotation != null) {
                selectedLinkAnnotation.isEditable();
            }

            // The link under the new touch point becomes the tracked one, or null when the touch
            // hits no link.
            selectedLinkAnnotation = findLinkAt(e);
            if (selectedLinkAnnotation != null) {
                selectedLinkAnnotation.isResizable();
                pageView.postInvalidate();
            }
        }

        @Override
        public final void onShowPress(MotionEvent e) {
            if (selectedLinkAnnotation != null) {
                selectedLinkAnnotation.isFocusable();
                selectedLinkAnnotation = null;
                pageView.postInvalidate();
            }
        }

        @Override
        public final void onCancel(MotionEvent e) {
            if (selectedLinkAnnotation != null) {
                selectedLinkAnnotation.isEditable();
                selectedLinkAnnotation = null;
                pageView.postInvalidate();
            }
        }

        @Override
        public final boolean canLongPress() {
            return selectedLinkAnnotation != null;
        }

        @Override
        public final boolean onLongPressDetected(MotionEvent e) {
            return false;
        }

        @Override
        public final boolean canTap(MotionEvent e) {
            // Taps are accepted over any annotation's bounding box, links included, since the full
            // list is searched.
            return findAnnotationAt(e) != null;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            AnnotationHolder linkToTrigger = findLinkAt(e);
            // A link hit takes priority over any other annotation at the same point.
            Annotation annotation = linkToTrigger != null ? linkToTrigger.annotation : findAnnotationAt(e);
            boolean linkTriggered = false;
            if (annotation != null) {
                PointF viewPoint = new PointF(e.getX(), e.getY());
                // The view point is mapped back into PDF coordinates with the inverse of the page
                // transform before the listener gets it.
                PointF pdfPoint = new PointF(viewPoint.x, viewPoint.y);
                MatrixUtils.mapPointInverse(pdfPoint, pageView.getPDFToPageViewTransformation());

                linkTriggered = tapListener.onAnnotationTapped(annotation, e, pdfPoint);
                // The link's own event fires only when the listener did not handle the tap.
                if (!linkTriggered && linkToTrigger != null) {
                    linkTriggered = linkToTrigger.onEvent(eventBus);
                }
            }
            return linkTriggered;
        }

        private AnnotationHolder findLinkAt(MotionEvent e) {
            synchronized (linkAnnotations) {
                for (AnnotationHolder linkHolder : linkAnnotations) {
                    RectF rect = linkHolder.pageRect.getScreenRect();
                    // Each screen rect is widened by ViewUtils.expandRect before the test, touch
                    // coordinates are truncated to int, and the first match in list order wins.
                    if (ViewUtils.expandRect(pageView.getContext(), rect).contains((int) e.getX(), (int) e.getY())) {
                        return linkHolder;
                    }
                }
            }
            return null;
        }

        private Annotation findAnnotationAt(MotionEvent e) {
            if (annotations != null) {
                RectF rect;
                for (Annotation annotation : annotations) {
                    // Copies the bounding box so mapping it into view space leaves the
                    // annotation's own rect unchanged.
                    rect = new RectF(annotation.getBoundingBox());
                    MatrixUtils.mapRect(rect, pageView.getPDFToPageViewTransformation());
                    if (ViewUtils.expandRect(pageView.getContext(), rect).contains((int) e.getX(), (int) e.getY())) {
                        return annotation;
                    }
                }
            }
            return null;
        }
    }
}
