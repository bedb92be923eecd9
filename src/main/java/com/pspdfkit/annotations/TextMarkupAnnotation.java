package com.pspdfkit.annotations;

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

    public List<RectF> getRects() {
        return rects;
    }

    public void setRects(List<RectF> rects) {
        this.rects = new ArrayList<>(rects);
        RectF box = new RectF();
        for (RectF rect : rects) {
            box.union(rect);
        }
        setBoundingBox(box);
    }
}
