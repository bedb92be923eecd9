package com.pspdfkit.annotations;

import android.graphics.Color;
import android.graphics.RectF;

import java.util.Date;

/**
 * An annotation on a page. Rectangles are in PDF page coordinates (origin bottom left).
 */
public abstract class Annotation {

    private final int pageNumber;
    /** Set when the annotation is added to a document's annotation provider; -1 before. */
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
     * Moves and scales what the annotation draws along with its bounding box.
     */
    public void updateTransformationProperties(RectF oldBoundingBox, RectF newBoundingBox) {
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
