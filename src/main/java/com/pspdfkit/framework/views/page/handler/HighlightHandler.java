/*
 * Supplies the highlight variant of text markup. It reports the highlight type and builds
 * highlight annotations in the given color, while TextMarkupHandler does the rest.
 */
package com.pspdfkit.framework.views.page.handler;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.TextMarkupAnnotation;
import com.pspdfkit.framework.views.document.AnnotationStateManager;

import java.util.ArrayList;

/**
 * Adds support for touch handling and interactions for highlight annotations.
 */
public final class HighlightHandler extends TextMarkupHandler {

    public HighlightHandler(@NonNull final AnnotationStateManager.EditingStateListener controller) {
        super(controller);
    }

    @Override
    public AnnotationType getAnnotationType() {
        return AnnotationType.HIGHLIGHT;
    }

    @Override
    protected TextMarkupAnnotation createAnnotation(int color) {
        // The annotation starts with no rects and belongs to the handler's current pageIndex.
        HighlightAnnotation annotation = new HighlightAnnotation(this.pageIndex, new ArrayList<RectF>());
        annotation.setColor(color);
        return annotation;
    }
}
