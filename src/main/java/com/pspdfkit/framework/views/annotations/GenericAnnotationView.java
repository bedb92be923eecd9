/*
 * Placeholder view for a selected annotation that fills its whole bounds with the annotation
 * colour at fixed translucency. It is ready for display at once and does nothing on deselect.
 */
package com.pspdfkit.framework.views.annotations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.pspdfkit.annotations.Annotation;

/**
 * Shows a selected annotation as a translucent box in its colour while it is being edited.
 */
public class GenericAnnotationView extends View implements AnnotationView {
    protected Annotation annotation;
    private final Paint paint = new Paint();

    public GenericAnnotationView(Context context) {
        super(context);
    }

    @Override
    public View asView() {
        return this;
    }

    @Override
    public Annotation getAnnotation() {
        return annotation;
    }

    @Override
    public void setAnnotation(Annotation annotation) {
        this.annotation = annotation;
        refresh();
    }

    @Override
    public void setOnReadyForDisplayCallback(OnReadyForDisplayListener listener) {
        // Nothing has to load, so the listener is told at once.
        if (listener != null) {
            listener.onReadyForDisplay(this);
        }
    }

    @Override
    public void onDeselected() {
    }

    @Override
    public void refresh() {
        // With a null annotation the paint keeps its previous colour.
        if (annotation != null) {
            final int color = annotation.getColor();
            // Alpha 0x60 is 96 of 255, about 38 percent, so an opaque red 0xFFFF0000 is drawn as
            // 0x60FF0000; the annotation's own alpha is dropped.
            paint.setColor(Color.argb(0x60, Color.red(color), Color.green(color), Color.blue(color)));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fills the full view bounds.
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
