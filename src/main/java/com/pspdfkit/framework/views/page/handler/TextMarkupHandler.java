/*
 * Shared selection logic for the text markup modes. Dragging stretches a rectangle from the down
 * point. Each move maps that rectangle to page coordinates, asks the document for the text
 * rectangles inside it, and stores them as `PageRect`s for drawing. On lift, `applyMarkup` merges
 * those rectangles into a markup annotation made by the subclass's `createAnnotation`. It shows a
 * preview view until the page calls back. Subclasses supply only the annotation type.
 */
package com.pspdfkit.framework.views.page.handler;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.TextMarkupAnnotation;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.utilities.AnnotationResources;
import com.pspdfkit.framework.utilities.MatrixUtils;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.annotations.AnnotationView2;
import com.pspdfkit.framework.views.document.AnnotationStateManager;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.page.PageRectLayout;
import com.pspdfkit.framework.views.page.PageView;
import com.pspdfkit.framework.views.picker.ColorPickerView2.PickerOptions;
import com.pspdfkit.utils.PageRect;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for handlers that create text markup annotations from a text selection.
 */
public abstract class TextMarkupHandler implements PageHandler {

    /**
     * Static, so one paint is shared by every handler instance. The multiply mode tints the
     * selection over the page content instead of covering it.
     */
    private static final Paint markupPaint = new Paint();
    private static final Xfermode multiplyXfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

    static {
        markupPaint.setColor(Color.argb(253, 152, 175, 199));
        markupPaint.setStyle(Paint.Style.FILL);
        markupPaint.setXfermode(multiplyXfermode);
    }

    protected int pageIndex;
    private PSPDFDocument document;
    private EventBus eventBus;
    private PageLayout pageLayout;
    private final AnnotationStateManager.EditingStateListener session;

    private TextMarkupAnnotation annotation;

    /**
     * Drag rectangle in view coordinates. Left and top stay at the down point, while right and
     * bottom follow the finger and may end up smaller.
     */
    private final RectF selectionRect = new RectF();
    /**
     * Scratch rect reused by `onTouchEvent` and `draw` to hold the sorted drag rectangle.
     */
    private final RectF normalizedRect = new RectF();
    private int cornerRadius;
    /**
     * Text rectangles under the current drag, each holding a page rect and its screen rect.
     */
    private List<PageRect> pageRects = new ArrayList<PageRect>();

    public TextMarkupHandler(AnnotationStateManager.EditingStateListener session) {
        this.session = session;
    }

    @Override
    public final void attach(PageLayout layout, EventBus events) {
        this.pageLayout = layout;
        PageLayout.BoundPage state = layout.getState();
        this.document = state.document;
        this.pageIndex = state.pageIndex;
        this.eventBus = events;
        // Corner radius for the drawn highlights, 1 dp converted to pixels.
        this.cornerRadius = ViewUtils.dpToPx(layout.getContext(), 1);
        session.onEnter(this);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN: {
                selectionRect.left = event.getX();
                selectionRect.top = event.getY();
                selectionRect.bottom = event.getY();
                selectionRect.right = event.getX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                selectionRect.bottom = event.getY();
                selectionRect.right = event.getX();
                RectF rect = new RectF();
                normalizedRect.set(selectionRect);
                // Sorting lets an upward or leftward drag work. From (200,100) to (50,40), the
                // sorted rect is (50,40,200,100).
                normalizedRect.sort();
                MatrixUtils.mapRectInverseFlippedTo(normalizedRect, rect, pageLayout.transformMatrix(null));
                // Clips the query to the page bounds in page units.
                rect.intersect(0, 0, document.getPageSize(pageIndex).getWidth(), document.getPageSize(pageIndex).getHeight());
                List<RectF> selectedRects = document.getInternal().getTextRects(pageIndex, rect);
                new StringBuilder().append("Got ").append(selectedRects.size()).append(" selected rects, see: ").append(selectedRects.toString());
                pageRects.clear();
                for (int i = 0; i < selectedRects.size(); i++) {
                    pageRects.add(new PageRect(selectedRects.get(i)));
                    // Computes each rectangle's screen position for `draw`.
                    pageRects.get(i).updateDisplay(pageLayout.transformMatrix(null));
                }
                pageLayout.updateView(false);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Commits the selection, then clears the drag state so `draw` shows nothing until
                // the next down.
                applyMarkup();
                selectionRect.set(0, 0, 0, 0);
                pageRects.clear();
                pageLayout.updateView(false);
                ViewCompat.postInvalidateOnAnimation(pageLayout);
                break;
            }
            default:
                // Other actions are left unconsumed.
                return false;
        }
        return true;
    }

    @Override
    public final void onMatrixChanged(final Matrix matrix) {
        // Recomputes screen rects for the new transform, so the selection follows zoom and scroll.
        for (int i = 0; i < pageRects.size(); i++) {
            pageRects.get(i).updateDisplay(matrix);
        }
    }

    /**
     * Method to create the actual markup annotation for the given color.
     */
    protected abstract TextMarkupAnnotation createAnnotation(int color);


    private void applyMarkup() {
        if (pageRects.size() == 0) {
            return;
        }

        // The annotation is reused across drags while the color and type are unchanged, so
        // repeated selections accumulate into one annotation.
        if (annotation == null || annotation.getColor() != session.getColor() || annotation.getType() != getAnnotationType()) {
            annotation = createAnnotation(session.getColor());
            session.applyCreator(annotation);
            // Waits for the asynchronous add to finish before its rectangles are set below.
            document.getInternal().getAnnotationProvider().addAnnotationToPageAsync(this.annotation)
                    .toBlocking().firstOrDefault(null);
        }

        ArrayList<RectF> rects = new ArrayList<RectF>(pageRects.size());
        for (int i = 0; i < pageRects.size(); i++) {
            rects.add(pageRects.get(i).getPageRect());
        }
        if (annotation.getRects() != null) {
            // New rectangles come first, followed by those already on the annotation, so earlier
            // selections are kept.
            rects.addAll(annotation.getRects());
        }

        annotation.setRects(rects);
        annotation.prepareForSave();

        // Preview the markup by attaching an annotation view.
        final AnnotationView2 annotationView = new AnnotationView2(pageLayout.getContext());
        annotationView.setAnnotation(annotation);
        // Highlight previews use a multiply layer over white, so the view darkens the text beneath
        // instead of hiding it.
        if (annotation.getType() == AnnotationType.HIGHLIGHT) {
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            annotationView.setBackgroundColor(Color.WHITE);
            annotationView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }
        annotationView.setLayoutParams(new PageRectLayout.PageRectLayoutParams(annotation.getBoundingBox(), PageRectLayout.PageRectLayoutParams.DisplayMode.AUTO));
        pageLayout.addView(annotationView);

        AnnotationResources.postAnnotationUpdate(pageLayout.getContext(), document.getInternal(), eventBus, annotation);

        // Once the page calls back, remove the preview view to return to the normal rendering.
        pageLayout.addOneShotPageListener(new PageView.PageViewListener() {
            @Override
            public void onPageStateChanged(PageView view, int event) {
                // Removes the preview once the page reports a state change, returning to normal
                // page rendering.
                pageLayout.removeView(annotationView);
                pageLayout.updateView(false);
            }
        });
    }

    @Override
    public final void draw(Canvas canvas) {
        normalizedRect.set(selectionRect);
        normalizedRect.sort();
        // Draws the drag rectangle itself, then each matched text rectangle.
        canvas.drawRoundRect(normalizedRect, cornerRadius, cornerRadius, markupPaint);
        for (PageRect r : pageRects) {
            RectF rect = r.getScreenRect();
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, markupPaint);
        }
    }

    @Override
    public final boolean finish() {
        // Any markup was already applied on each lift, so finishing just leaves the mode.
        session.onExit();
        return false;
    }

    @Override
    public final PickerOptions getPickerOptions() {
        PickerOptions pickerOptions = new PickerOptions();
        pickerOptions.showColors = true;
        // Colors only; thickness does not apply to text markup.
        pickerOptions.forTextMarkup = true;
        pickerOptions.showThickness = false;
        return pickerOptions;
    }

}
