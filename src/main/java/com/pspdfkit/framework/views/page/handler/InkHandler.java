/*
 * Lets the user draw freehand strokes on one page and turns them into ink annotations. `attach`
 * reads the page index, document and page-to-view transform from the layout and sets up a shared
 * paint. Each `ACTION_DOWN` pushes the previous path onto `strokes` and starts a new one. Moves
 * add smoothed curve segments in view coordinates and record matching points in page coordinates.
 * `draw` paints every stored stroke and then the current one. `finish` groups consecutive strokes
 * that share color and width into one `InkAnnotation` each, adds them to the document, and exits
 * the mode once the page calls back.
 */
package com.pspdfkit.framework.views.page.handler;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import com.pspdfkit.R;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.utilities.AnnotationResources;
import com.pspdfkit.framework.utilities.MatrixUtils;
import com.pspdfkit.framework.views.document.AnnotationStateManager;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.page.PageView;
import com.pspdfkit.framework.views.picker.ColorPickerView2.PickerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles free hand drawing on a PageLayout.
 */
public class InkHandler implements PageHandler {

    private PageLayout pageLayout;
    private int pageIndex;
    private PSPDFDocument document;
    private EventBus eventBus;

    /**
     * Points of the stroke in progress, already mapped to page coordinates. A new list is made at
     * each `ACTION_DOWN`, so every stored `Stroke` keeps its own list.
     */
    private List<PointF> currentPoints = new ArrayList<PointF>(500);
    /**
     * Completed strokes in drawing order. They are painted beneath the current path and converted
     * to annotations by `finish`.
     */
    private List<Stroke> strokes = new ArrayList<Stroke>(10);
    /**
     * Path in view coordinates, used only for on-screen rendering.
     */
    private Path currentPath;
    private Paint paint;
    private final AnnotationStateManager.EditingStateListener session;
    private float lastX;
    private float lastY;
    /**
     * Page-to-view transform, filled from the layout in `attach` and again in `onMatrixChanged`.
     */
    private Matrix matrix = new Matrix();
    /**
     * Thickness in page units as reported by the session. `paint` carries the same value scaled to
     * screen pixels.
     */
    float strokeWidth;


    public InkHandler(AnnotationStateManager.EditingStateListener session) {
        this.session = session;
        this.paint = new Paint();
    }

    @Override
    public final void attach(final PageLayout layout, EventBus events) {
        this.pageLayout = layout;
        this.pageIndex = layout.getState().pageIndex;
        this.document = layout.getState().document;
        this.eventBus = events;

        // Initialize the matrix & paint for drawing.
        layout.transformMatrix(matrix);

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(session.getColor());
        strokeWidth = session.getThickness();
        // Scales the page-unit thickness by the current transform, so the line on screen matches
        // the thickness it will have in the document at this zoom.
        paint.setStrokeWidth(MatrixUtils.mapScalar(strokeWidth, matrix));

        currentPath = new Path();

        session.onEnter(this);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN: {
                float eventX = event.getX();
                float eventY = event.getY();
                if (currentPath != null) {
                    // `currentPath` is non-null after `attach`, so every down pushes the previous
                    // path. On the first touch that path has no points, and `finish` skips strokes
                    // with no points.
                    strokes.add(new Stroke(currentPath, paint.getColor(), currentPoints, strokeWidth, paint));
                    // The stored stroke keeps the old `Paint`. Copying it here means the color and
                    // width changes below do not alter strokes already drawn.
                    paint = new Paint(paint);
                    currentPath = new Path();
                    currentPoints = new ArrayList<PointF>(500);
                }

                // Update the stroke width during the action down.
                strokeWidth = session.getThickness();
                // Color and thickness are read on each down, so picker changes take effect from
                // the next stroke.
                paint.setColor(session.getColor());
                paint.setStrokeWidth(MatrixUtils.mapScalar(strokeWidth, matrix));

                currentPath.reset();
                currentPath.moveTo(eventX, eventY);
                lastX = eventX;
                lastY = eventY;
                PointF page = new PointF(eventX, eventY);
                // Converts the view point to page coordinates, which are what the annotation
                // stores.
                MatrixUtils.mapPointInverse(page, matrix);
                currentPoints.add(page);
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                float x = event.getX();
                float y = event.getY();
                float dx = Math.abs(x - lastX);
                float dy = Math.abs(y - lastY);
                int touchTolerance = 4;
                // Moves of 4 px or less on both axes are ignored to thin out points. For example,
                // last (10,10) to (13,12) is dropped, but (20,10) is accepted.
                if (dx > touchTolerance || dy > touchTolerance) {
                    assert currentPath != null;
                    // Uses the previous point as the control point and ends at the midpoint, which
                    // smooths the curve. From last (10,10) to (20,10) the segment ends at (15,10).
                    currentPath.quadTo(this.lastX, this.lastY, (x + this.lastX) / 2, (y + this.lastY) / 2);
                    this.lastX = x;
                    this.lastY = y;
                    PointF page = new PointF(x, y);
                    MatrixUtils.mapPointInverse(page, matrix);
                    currentPoints.add(page);
                }
                break;
            }
            default:
                return true;
        }

        // Reached only for down and move, so a redraw is requested after the path changes.
        pageLayout.updateView(false);
        return true;
    }

    @Override
    public final void onMatrixChanged(Matrix matrix) {
        // The argument is not used; the handler's own matrix is refilled with the layout's current
        // transform.
        pageLayout.transformMatrix(this.matrix);
    }

    @Override
    public final void draw(Canvas canvas) {
        // Render from the stroke collection.
        for (int i = 0; i < strokes.size(); i++) {
            canvas.drawPath(strokes.get(i).path, strokes.get(i).paint);
        }
        // Render last stroke.
        canvas.drawPath(currentPath, paint);
    }

    @Override
    public final boolean finish() {
        // Nothing was drawn: leave the mode at once without creating annotations.
        if (strokes.size() == 0 && currentPoints.size() == 0) {
            session.onExit();
            return false;
        }

        // Commits the stroke still in progress, provided it recorded at least one point.
        if (currentPath != null && currentPoints.size() > 0) {
            strokes.add(new Stroke(currentPath, paint.getColor(), currentPoints, strokeWidth, paint));
        }

        if (strokes.size() != 0) {
            // We now convert the stroke into InkAnnotations.
            List<InkAnnotation> inkAnnotations = new ArrayList<InkAnnotation>(strokes.size());
            InkAnnotation currentAnnotation = null;
            List<List<PointF>> lines = null;

            for (int i = 0; i < strokes.size(); i++) {
                Stroke s = strokes.get(i);

                if (s.points.size() == 0) {
                    continue;
                }

                // A new annotation starts whenever color or width differs from the previous
                // stroke. Strokes red/2, red/2, blue/2, red/2 give three annotations: two lines,
                // then one, then one.
                if (currentAnnotation == null || currentAnnotation.getColor() != s.color || currentAnnotation.getLineWidth() != s.width) {
                    currentAnnotation = new InkAnnotation(pageIndex);
                    inkAnnotations.add(currentAnnotation);
                    session.applyCreator(currentAnnotation);
                    currentAnnotation.setColor(s.color);
                    currentAnnotation.setLineWidth(s.width);
                    lines = new ArrayList<List<PointF>>();
                }

                lines.add(s.points);
                // The same `lines` list is set again after each addition, so the annotation always
                // holds all of its group's lines.
                currentAnnotation.setLines(lines);
                currentAnnotation.setLineWidth(s.width);
                new StringBuilder().append("Lines: ").append(lines);
            }

            for (InkAnnotation annotation : inkAnnotations) {
                if (annotation.getLines().size() != 0) {
                    // Annotations whose line list ended up empty are not added.
                    document.getInternal().getAnnotationProvider().addAnnotationToPage(annotation);
                    annotation.prepareForSave();
                    AnnotationResources.postAnnotationUpdate(pageLayout.getContext(), document.getInternal(), eventBus, annotation);
                }
            }
            new StringBuilder().append("Created ").append(inkAnnotations.size()).append(" ink annotations from the drawing session.");
        }

        // After the annotations are created, exit the special mode once the page calls back.
        pageLayout.addOneShotPageListener(new PageView.PageViewListener() {
            @Override
            public void onPageStateChanged(PageView view, int event) {
                session.onExit();
                pageLayout.updateView(false);
            }
        });
        // Returns false on both paths; when strokes exist, leaving the mode is deferred to the
        // page callback above.
        return false;
    }

    @Override
    public final PickerOptions getPickerOptions() {
        PickerOptions pickerOptions = new PickerOptions();
        pickerOptions.showColors = true;
        pickerOptions.showThickness = true;
        pickerOptions.thicknessLabel = pageLayout.getContext().getString(R.string.pspdf__picker_thickness);
        return pickerOptions;
    }

    @Override
    public final AnnotationType getAnnotationType() {
        return AnnotationType.INK;
    }

    /**
     * Does nothing.
     */
    public static void noOp() {}

    /**
     * Holds all information of a stroke.
     */
    final class Stroke {
        public final Path path;
        public final int color;
        public final List<PointF> points;
        public final float width;
        /**
         * `color` and `width` are what `finish` compares for grouping. `paint` is the screen paint
         * used in `draw`.
         */
        public final Paint paint;

        public Stroke(Path path, int color, List<PointF> points, float width, Paint paint) {
            this.path = path;
            this.color = color;
            this.points = points;
            this.width = width;
            this.paint = paint;
        }

    }

}
