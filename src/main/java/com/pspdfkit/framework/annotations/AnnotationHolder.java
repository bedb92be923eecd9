/*
 * Pairs an annotation with a page rectangle copied from its bounding box when the holder is built.
 * This base version reports no focus, editing or resizing support, handles no events and draws
 * nothing.
 */
package com.pspdfkit.framework.annotations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.utils.PageRect;

public class AnnotationHolder {
    public final Annotation annotation;
    public final PageRect pageRect;

    public AnnotationHolder(Annotation annotation) {
        this.annotation = annotation;
        // Because the RectF is copied, later changes to the annotation's bounding box do not move
        // pageRect.
        this.pageRect = new PageRect(new RectF(annotation.getBoundingBox()));
    }

    public boolean isFocusable() {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isResizable() {
        return false;
    }

    public boolean onEvent(EventBus eventBus) {
        return false;
    }

    public void draw(Context context, AnnotationRenderConfiguration renderOptions, Canvas canvas) {
    }

}
