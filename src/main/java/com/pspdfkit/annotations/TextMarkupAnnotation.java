/*
 * Base for text markup annotations, holding rectangles over the marked text and keeping the
 * bounding box equal to their union. Moving or resizing maps each rectangle's two corners from the
 * old box into the new one, then stores the result through setRects so the box is recomputed.
 */
package com.pspdfkit.annotations;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks up text lines; the rectangles cover the marked text and make up the bounding box.
 */
public abstract class TextMarkupAnnotation extends Annotation {

    private List<RectF> rects;

    protected TextMarkupAnnotation(int pageNumber, List<RectF> rects) {
        super(pageNumber);
        setRects(rects);
    }

    @Override
    public void updateTransformationProperties(RectF newBoundingBox, RectF oldBoundingBox) {
        final List<RectF> moved = new ArrayList<>();
        for (RectF rect : rects) {
            final PointF topLeft = mapIntoBox(rect.left, rect.top, newBoundingBox, oldBoundingBox);
            final PointF bottomRight = mapIntoBox(rect.right, rect.bottom, newBoundingBox, oldBoundingBox);
            moved.add(new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y));
        }
        setRects(moved);
    }

    public List<RectF> getRects() {
        return rects;
    }

    public void setRects(List<RectF> rects) {
        // Copies the list, so later changes to the caller's list do not affect it. The RectF
        // objects themselves are shared, not copied.
        this.rects = new ArrayList<>(rects);
        RectF box = null;
        for (RectF rect : rects) {
            if (box == null) {
                box = new RectF(rect);
            } else if (rect.top > rect.bottom) {
                box.set(Math.min(box.left, rect.left), Math.max(box.top, rect.top),
                        Math.max(box.right, rect.right), Math.min(box.bottom, rect.bottom));
            } else {
                box.union(rect);
            }
        }
        // An empty rectangle list leaves an empty RectF as the bounding box.
        setBoundingBox(box != null ? box : new RectF());
    }
}
