package com.pspdfkit.annotations;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Date;

/**
 * An annotation on a page. Rectangles are in PDF page coordinates (origin bottom left).
 */
public abstract class Annotation {

    private final int pageNumber;
    /** Set when the annotation is added to a document's annotation provider; -1 before and once removed. */
    int objectNumber = -1;
    private int color = Color.BLACK;
    private String name;
    private String contents;
    private String subject;
    private String creator;
    private final Date createdDate = new Date();
    private final RectF boundingBox = new RectF();
    private float lineWidth = 1f;

    protected Annotation(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public abstract AnnotationType getType();

    public int getPageNumber() {
        return pageNumber;
    }

    public int getObjectNumber() {
        return objectNumber;
    }

    /**
     * Whether the annotation was added to a document.
     */
    public boolean isAttached() {
        return objectNumber >= 0;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getSubject() {
        return subject;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public RectF getBoundingBox() {
        return new RectF(boundingBox);
    }

    public void setBoundingBox(RectF boundingBox) {
        this.boundingBox.set(boundingBox);
    }

    /**
     * Called before the bounding box changes from oldBoundingBox to newBoundingBox, so that what
     * the annotation draws inside the box can follow; here the box is all there is.
     */
    public void updateTransformationProperties(RectF newBoundingBox, RectF oldBoundingBox) {
    }

    /**
     * Maps a page point in the old box to the same relative place in the new box.
     */
    static PointF mapIntoBox(float x, float y, RectF newBox, RectF oldBox) {
        return new PointF(newBox.left + (x - oldBox.left) * newBox.width() / oldBox.width(),
                newBox.bottom + (y - oldBox.bottom) * (newBox.top - newBox.bottom) / (oldBox.top - oldBox.bottom));
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * The values are kept in this object and read from it when the document is saved, so there is
     * nothing to write ahead of time.
     */
    public void prepareForSave() {
    }
}
