/*
 * Supplies the underline variant of the text markup handler: it reports the UNDERLINE type and,
 * when the base class asks for a new annotation, builds an underline on the current page in the
 * requested color.
 */
package com.pspdfkit.framework.views.page.handler;

import android.graphics.RectF;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.TextMarkupAnnotation;
import com.pspdfkit.annotations.UnderlineAnnotation;
import com.pspdfkit.framework.views.document.AnnotationStateManager;

import java.util.ArrayList;

/**
 * This creates an {@link UnderlineAnnotation} from the given input.
 */
public final class UnderlineHandler extends TextMarkupHandler {

    public UnderlineHandler(AnnotationStateManager.EditingStateListener listener) {
        super(listener);
    }

    @Override
    public final AnnotationType getAnnotationType() {
        return AnnotationType.UNDERLINE;
    }

    @Override
    protected final TextMarkupAnnotation createAnnotation(int color) {
        // The annotation uses the inherited pageIndex and starts with an empty rectangle list, so
        // it covers no text yet.
        UnderlineAnnotation annotation = new UnderlineAnnotation(pageIndex, new ArrayList<RectF>());
        annotation.setColor(color);
        return annotation;
    }
}
