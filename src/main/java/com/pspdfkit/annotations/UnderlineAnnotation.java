/*
 * Text markup that reports UNDERLINE. Its rectangles and bounding box come entirely from
 * TextMarkupAnnotation.
 */
package com.pspdfkit.annotations;

import android.graphics.RectF;

import java.util.List;

public class UnderlineAnnotation extends TextMarkupAnnotation {

    public UnderlineAnnotation(int pageNumber, List<RectF> rects) {
        super(pageNumber, rects);
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.UNDERLINE;
    }
}
