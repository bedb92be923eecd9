/*
 * Text markup that reports HIGHLIGHT. All rectangle and bounding-box handling comes from
 * TextMarkupAnnotation.
 */
package com.pspdfkit.annotations;

import android.graphics.RectF;

import java.util.List;

public class HighlightAnnotation extends TextMarkupAnnotation {

    public HighlightAnnotation(int pageNumber, List<RectF> rects) {
        super(pageNumber, rects);
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.HIGHLIGHT;
    }
}
