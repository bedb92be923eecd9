/*
 * Free-hand ink annotation whose stroke points define its bounding box. setLines recomputes the
 * box from all points each time the lines are replaced. updateTransformationProperties maps every
 * point from the old box into the new one through mapIntoBox, then stores the result through
 * setLines so the box follows the points.
 */
package com.pspdfkit.annotations;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Free-hand drawing: lines of points in page coordinates, which make up the bounding box.
 */
public class InkAnnotation extends Annotation {

    private List<List<PointF>> lines = new ArrayList<>();

    public InkAnnotation(int pageNumber) {
        super(pageNumber);
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.INK;
    }

    @Override
    public void updateTransformationProperties(RectF newBoundingBox, RectF oldBoundingBox) {
        final List<List<PointF>> moved = new ArrayList<>();
        for (List<PointF> line : lines) {
            final List<PointF> movedLine = new ArrayList<>();
            for (PointF point : line) {
                movedLine.add(mapIntoBox(point.x, point.y, newBoundingBox, oldBoundingBox));
            }
            moved.add(movedLine);
        }
        // Going through setLines makes the box the union of the moved points rather than a copy of
        // newBoundingBox.
        setLines(moved);
    }

    public List<List<PointF>> getLines() {
        return lines;
    }

    /**
     * The list is stored as given. Later changes the caller makes to it show up in getLines but
     * leave the bounding box unchanged.
     */
    public void setLines(List<List<PointF>> lines) {
        this.lines = lines;
        // The box starts at the first point, so a single point gives a zero-sized box at that
        // point rather than one stretched to the origin. With no points at all, an empty RectF is
        // used.
        RectF box = null;
        for (List<PointF> line : lines) {
            for (PointF point : line) {
                if (box == null) {
                    box = new RectF(point.x, point.y, point.x, point.y);
                } else {
                    box.union(point.x, point.y);
                }
            }
        }
        setBoundingBox(box != null ? box : new RectF());
    }
}
