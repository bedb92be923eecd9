/*
 * Free-text annotation whose box and contents are set at construction. Its text size and colour
 * start at 18 and opaque black and can be changed later without touching the box.
 */
package com.pspdfkit.annotations;

import android.graphics.Color;
import android.graphics.RectF;

/**
 * Text written straight onto the page.
 */
public class FreeTextAnnotation extends Annotation {

    private float textSize = 18f;
    /**
     * A packed ARGB int, in the form used by android.graphics.Color.
     */
    private int textColor = Color.BLACK;

    public FreeTextAnnotation(int pageNumber, RectF boundingBox, String contents) {
        super(pageNumber);
        setBoundingBox(boundingBox);
        setContents(contents);
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.FREETEXT;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
