/*
 * EditText that edits a free text annotation in place. Every text change is written back to the
 * annotation's contents. refresh sets the text colour and a pixel text size scaled from the
 * annotation's PDF size by the matrix, so zoom changes show after refresh is called.
 */
package com.pspdfkit.framework.views.annotations;

import android.content.Context;
import android.graphics.Matrix;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.FreeTextAnnotation;

/**
 * Edits the text of a free text annotation in place; the text size follows the page zoom given by
 * the matrix.
 */
public final class FreeTextAnnotationView extends EditText implements AnnotationView {
    /**
     * The matrix reference is kept and read on every refresh, so changes the caller makes to it
     * show up on the next refresh.
     */
    private final Matrix matrix;
    private FreeTextAnnotation annotation;

    public FreeTextAnnotationView(Context context, Matrix matrix) {
        super(context);
        this.matrix = matrix;
        // With no background and no padding, the text starts at the view's top-left corner.
        setBackground(null);
        setPadding(0, 0, 0, 0);
        setGravity(Gravity.TOP | Gravity.LEFT);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // setText in setAnnotation fires this watcher; the equality check stops the
                // unchanged contents from being written back, and the null check covers edits made
                // before any annotation is set.
                if (annotation != null && !s.toString().equals(annotation.getContents())) {
                    annotation.setContents(s.toString());
                }
            }
        });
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
        // The cast throws for any annotation that is not a FreeTextAnnotation.
        this.annotation = (FreeTextAnnotation) annotation;
        setText(this.annotation.getContents());
        refresh();
    }

    @Override
    public void setOnReadyForDisplayCallback(OnReadyForDisplayListener listener) {
        // The view can be shown at once, so the listener is called right away.
        if (listener != null) {
            listener.onReadyForDisplay(this);
        }
    }

    @Override
    public void onDeselected() {
        // Dropping focus ends editing when the selection goes away.
        clearFocus();
    }

    @Override
    public void refresh() {
        if (annotation == null) {
            return;
        }
        setTextColor(annotation.getTextColor());
        // mapRadius scales the PDF text size by the matrix scale, so a size of 12 under a scale of
        // 2 gives 24 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, matrix.mapRadius(annotation.getTextSize()));
    }
}
