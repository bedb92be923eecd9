/*
 * Text markup that reports SQUIGGLY. All rectangle and bounding-box handling is inherited from
 * TextMarkupAnnotation.
 */
package com.pspdfkit.annotations;

import android.graphics.RectF;

import java.util.List;

public class SquigglyAnnotation extends TextMarkupAnnotation {

    public SquigglyAnnotation(int pageNumber, List<RectF> rects) {
        super(pageNumber, rects);
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.SQUIGGLY;
    }
}
