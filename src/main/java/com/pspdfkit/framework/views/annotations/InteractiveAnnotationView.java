/*
 * ImageView that shows a note annotation's icon, chosen by its icon name and tinted with its
 * colour. It can be recycled for reuse, and it is ready for display as soon as it is bound.
 */
package com.pspdfkit.framework.views.annotations;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.framework.utilities.AnnotationResources;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.utils.Recyclable;

/**
 * The icon of a note annotation, tinted in the note's colour, that stays on the page.
 */
public final class InteractiveAnnotationView extends ImageView implements AnnotationView, Recyclable {
    private Annotation annotation;

    public InteractiveAnnotationView(Context context) {
        super(context);
        // FIT_CENTER scales the icon to fit the view while keeping its aspect ratio.
        setScaleType(ScaleType.FIT_CENTER);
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
        if (listener != null) {
            // The icon is set synchronously, so the view is ready at once.
            listener.onReadyForDisplay(this);
        }
    }

    @Override
    public void onDeselected() {
    }

    @Override
    public void refresh() {
        // Only note annotations get an icon; for any other type the previous drawable stays.
        if (annotation instanceof NoteAnnotation) {
            final Drawable icon = ViewUtils.getTintedDrawable(getContext(),
                    AnnotationResources.getNoteIconResource(((NoteAnnotation) annotation).getIconName()), annotation.getColor());
            setImageDrawable(icon);
        }
    }

    @Override
    public void recycle() {
        // Clearing both the annotation and the drawable keeps a reused view from showing the last
        // note.
        annotation = null;
        setImageDrawable(null);
    }
}
