/*
 * Draws a text markup annotation's rects filled with its colour. On each draw it takes the parent
 * PageRectLayout's PDF-to-parent matrix, shifts it into local pixels and maps every rect through
 * it.
 */
package com.pspdfkit.framework.views.annotations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.pspdfkit.annotations.TextMarkupAnnotation;
import com.pspdfkit.framework.views.page.PageRectLayout;

/**
 * Preview of a text markup annotation: its rectangles filled in the annotation colour, placed over
 * the annotation's bounding box.
 */
public final class AnnotationView2 extends View {
    private TextMarkupAnnotation annotation;
    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    /**
     * The matrix and rect are reused on every draw.
     */
    private final RectF rect = new RectF();

    public AnnotationView2(Context context) {
        super(context);
    }

    public void setAnnotation(TextMarkupAnnotation annotation) {
        this.annotation = annotation;
        // The colour is read only here, so a later colour change shows only after setAnnotation is
        // called again.
        paint.setColor(annotation.getColor());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The view draws nothing until it has an annotation and is the child of a PageRectLayout.
        if (annotation == null || !(getParent() instanceof PageRectLayout)) {
            return;
        }
        ((PageRectLayout) getParent()).transformMatrix(matrix);
        // Shifting by this view's offset turns parent pixels into local pixels.
        matrix.postTranslate(-getLeft(), -getTop());
        for (RectF pdfRect : annotation.getRects()) {
            // With a matrix that scales by 2 and a view left of 20, a PDF rect from x 10 to 30
            // maps to local x 0 to 40.
            matrix.mapRect(rect, pdfRect);
            canvas.drawRect(rect, paint);
        }
    }
}
