/*
 * Page-anchored frame that takes the selected annotation views as children and sizes itself,
 * through its PageRectLayoutParams, to the union of their PDF rects. onLayout places eight handle
 * centres on the edges and corners in local pixels, and dispatchDraw draws the frame and those
 * handles on top of the children. The PDF-to-local transform comes from the parent PageLayout's
 * matrix shifted by this view's offset, so the children can map their own PDF coordinates.
 */
package com.pspdfkit.framework.views.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.pspdfkit.configuration.annotations.AnnotationEditingConfiguration;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.page.PageRectLayout;
import com.pspdfkit.utils.Size;

import java.util.EnumMap;
import java.util.Map;

/**
 * Frame around the selected annotation views, with handles for resizing them. The selected views
 * are its children; it covers the union of their bounding boxes.
 */
public final class AnnotationSelectionView extends PageRectLayout {

    /**
     * Eight positions, each given a centre in onLayout.
     */
    public enum HandlePosition {
        TopLeft, TopCenter, TopRight, CenterLeft, CenterRight, BottomLeft, BottomCenter, BottomRight
    }

    /** Which edges of the selection stay in place while a handle is dragged; none fixed moves it. */
    public static final class ResizeHandle {
        public final boolean fixTop;
        public final boolean fixRight;
        public final boolean fixLeft;
        public final boolean fixBottom;

        public ResizeHandle(boolean fixTop, boolean fixRight, boolean fixLeft, boolean fixBottom) {
            this.fixTop = fixTop;
            this.fixRight = fixRight;
            this.fixLeft = fixLeft;
            this.fixBottom = fixBottom;
        }

        /**
         * With no edge fixed, dragging moves the whole selection instead of resizing it.
         */
        public static ResizeHandle createMoveHandle() {
            return new ResizeHandle(false, false, false, false);
        }
    }

    /**
     * Supplies the PDF-to-page matrix that transformMatrix starts from.
     */
    public final PageLayout pageLayout;
    public boolean resizingEnabled = true;
    public boolean handlesVisible = true;
    public boolean verticalResizingEnabled = true;
    public boolean horizontalResizingEnabled = true;
    /**
     * Touch radius in pixels, converted from 16dp. The dots drawn for the handles use a third of
     * it, so if the conversion gives 48 px the dots have a 16 px radius.
     */
    public final int handleTouchRadius;
    /**
     * Empty until the first layout, so dispatchDraw draws no handles before then.
     */
    public final Map<HandlePosition, Point> handleCenters = new EnumMap<>(HandlePosition.class);
    /** Smallest size, in PDF points, a resize may shrink the selection to. */
    public final Size minimumSize = new Size(16, 16);

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by transformMatrix when the caller passes null, so the matrix returned in that case
     * is overwritten by the next such call.
     */
    private final Matrix matrix = new Matrix();

    public AnnotationSelectionView(PageLayout pageLayout, AnnotationEditingConfiguration editingConfiguration) {
        super(pageLayout.getContext());
        this.pageLayout = pageLayout;
        this.handleTouchRadius = ViewUtils.dpToPx(getContext(), 16);
        setWillNotDraw(false);
        // PageRectLayoutParams must be set here, because getLayoutParams casts to it and
        // setSelectedViews writes its pageRect.
        setLayoutParams(new PageRectLayoutParams());
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(ViewUtils.dpToPx(getContext(), 1));
        framePaint.setColor(Color.BLUE);
        handlePaint.setColor(Color.BLUE);
    }

    @Override
    public PageRectLayoutParams getLayoutParams() {
        // The cast throws if some other code replaces the params with another type.
        return (PageRectLayoutParams) super.getLayoutParams();
    }

    /** Takes the views as children and covers the union of their page rects. */
    public void setSelectedViews(AnnotationView[] views) {
        // Children from the previous selection are removed before the new views are added.
        removeAllViews();
        final RectF union = new RectF();
        boolean first = true;
        for (AnnotationView view : views) {
            // Each selected view must carry PageRectLayoutParams, or this cast throws.
            final RectF box = ((PageRectLayoutParams) view.asView().getLayoutParams()).pageRect.getPageRect();
            if (first) {
                // The first box seeds the union; with an empty array the union stays at all zeros
                // and the frame gets an empty rect.
                union.set(box);
                first = false;
            } else {
                // PDF rects have top above bottom, so the union takes the larger top.
                union.set(Math.min(union.left, box.left), Math.max(union.top, box.top), Math.max(union.right, box.right),
                        Math.min(union.bottom, box.bottom));
            }
            // A view that still has another parent makes addView throw, so callers must detach it
            // first.
            addView(view.asView());
        }
        getLayoutParams().pageRect.set(union);
    }

    public boolean isTouchInside(MotionEvent event) {
        // getLeft and getTop are positions in the parent, so the event must be in parent
        // coordinates; right and bottom are exclusive.
        return event.getX() >= getLeft() && event.getX() < getRight() && event.getY() >= getTop() && event.getY() < getBottom();
    }

    /**
     * The rect is changed in place. A rect (10, 120, 80, 40) with deltas (-5, 5, 5, -5) becomes
     * (5, 125, 85, 35); no minimum size is applied here.
     */
    public static void resizeRect(RectF rect, float deltaLeft, float deltaTop, float deltaRight, float deltaBottom) {
        rect.left += deltaLeft;
        rect.top += deltaTop;
        rect.right += deltaRight;
        rect.bottom += deltaBottom;
    }

    @Override
    public Matrix transformMatrix(Matrix out) {
        // The page matrix maps PDF to parent pixels, and the translate moves the origin to this
        // view, so with a left of 100 a parent x of 150 becomes 50.
        final Matrix result = pageLayout.transformMatrix(out != null ? out : matrix);
        result.postTranslate(-getLeft(), -getTop());
        return result;
    }

    @Override
    public RectF getPDFRect() {
        // This is the union rect set by setSelectedViews.
        return getLayoutParams().pageRect.getPageRect();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Handle centres lie on the edges in local pixels. For w=200 and h=100, TopCenter is (100,
        // 0) and CenterRight is (200, 50). Integer division rounds down, so w=201 still gives 100.
        final int w = r - l;
        final int h = b - t;
        handleCenters.put(HandlePosition.TopLeft, new Point(0, 0));
        handleCenters.put(HandlePosition.TopCenter, new Point(w / 2, 0));
        handleCenters.put(HandlePosition.TopRight, new Point(w, 0));
        handleCenters.put(HandlePosition.CenterLeft, new Point(0, h / 2));
        handleCenters.put(HandlePosition.CenterRight, new Point(w, h / 2));
        handleCenters.put(HandlePosition.BottomLeft, new Point(0, h));
        handleCenters.put(HandlePosition.BottomCenter, new Point(w / 2, h));
        handleCenters.put(HandlePosition.BottomRight, new Point(w, h));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the frame and handles appear on top of them.
        super.dispatchDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), framePaint);
        // Handles are drawn only when resizing is enabled and handles are visible.
        if (resizingEnabled && handlesVisible) {
            final float radius = handleTouchRadius / 3f;
            for (Point center : handleCenters.values()) {
                canvas.drawCircle(center.x, center.y, radius, handlePaint);
            }
        }
    }
}
