/*
 * Stand-in for the native engine's text range (the C++ core is not available): a run of a page's
 * text and the rectangles, one per line in PDF page coordinates, that cover it.
 */
package com.pspdfkit.framework.jni;

import android.graphics.RectF;

import java.util.ArrayList;

public final class TextRange {

    private final int index;
    private final int length;
    private final ArrayList<RectF> rects;

    public TextRange(int index, int length, ArrayList<RectF> rects) {
        this.index = index;
        this.length = length;
        this.rects = rects;
    }

    public ArrayList<RectF> getRects() {
        return rects;
    }

    public int getIndex() {
        return index;
    }

    public int getLength() {
        return length;
    }
}
