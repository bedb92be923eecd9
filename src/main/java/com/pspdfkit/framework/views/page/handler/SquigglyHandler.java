/*
 * Text markup handler whose `createAnnotation` produces squiggly annotations in the given color,
 * starting with no rectangles.
 */
package com.pspdfkit.framework.views.page.handler;

import android.graphics.RectF;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.SquigglyAnnotation;
import com.pspdfkit.annotations.TextMarkupAnnotation;
import com.pspdfkit.framework.views.document.AnnotationStateManager;

import java.util.ArrayList;

public final class SquigglyHandler extends TextMarkupHandler {

    public SquigglyHandler(AnnotationStateManager.EditingStateListener session) {
        super(session);
    }

    @Override
    protected final TextMarkupAnnotation createAnnotation(int color) {
        // Starts with an empty rect list; `TextMarkupHandler.applyMarkup` fills in the selected
        // text rectangles.
        SquigglyAnnotation ann = new SquigglyAnnotation(pageIndex, new ArrayList<RectF>());
        ann.setColor(color);
        return ann;
    }

    @Override
    public final AnnotationType getAnnotationType() {
        return AnnotationType.SQUIGGLY;
    }

}
