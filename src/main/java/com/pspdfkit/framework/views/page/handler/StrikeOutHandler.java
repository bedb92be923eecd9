/*
 * Text markup handler that supplies strike-out annotations in the session color to the shared
 * selection logic in `TextMarkupHandler`.
 */
package com.pspdfkit.framework.views.page.handler;

import android.graphics.RectF;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.StrikeOutAnnotation;
import com.pspdfkit.annotations.TextMarkupAnnotation;
import com.pspdfkit.framework.views.document.AnnotationStateManager;

import java.util.ArrayList;

/**
 * Handles the creation of strike out annotations.
 */
public final class StrikeOutHandler extends TextMarkupHandler {

    public StrikeOutHandler(AnnotationStateManager.EditingStateListener session) {
        super(session);
    }

    @Override
    protected final TextMarkupAnnotation createAnnotation(int color) {
        // Created with no rectangles; the base class adds the text rectangles after the annotation
        // is added to the page.
        StrikeOutAnnotation ann = new StrikeOutAnnotation(pageIndex, new ArrayList<RectF>());
        ann.setColor(color);
        return ann;
    }

    @Override
    public final AnnotationType getAnnotationType() {
        return AnnotationType.STRIKEOUT;
    }

}
