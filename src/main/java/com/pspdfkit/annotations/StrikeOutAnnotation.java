/*
 * Text markup that reports STRIKEOUT. Its rectangles and bounding box are handled entirely by
 * TextMarkupAnnotation.
 */
package com.pspdfkit.annotations;

import android.graphics.RectF;

import java.util.List;

public class StrikeOutAnnotation extends TextMarkupAnnotation {

    public StrikeOutAnnotation(int pageNumber, List<RectF> rects) {
        super(pageNumber, rects);
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.STRIKEOUT;
    }
}
