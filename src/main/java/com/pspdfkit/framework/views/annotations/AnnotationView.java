package com.pspdfkit.framework.views.annotations;

import android.view.View;

import com.pspdfkit.annotations.Annotation;

/**
 * A view that shows one annotation on a page.
 */
public interface AnnotationView {

    interface OnReadyForDisplayListener {
        void onReadyForDisplay(AnnotationView view);
    }

    View asView();

    Annotation getAnnotation();

    void setAnnotation(Annotation annotation);

    /** The listener is told once the view can be shown; a view that is ready calls it at once. */
    void setOnReadyForDisplayCallback(OnReadyForDisplayListener listener);

    void onDeselected();

    void refresh();
}
