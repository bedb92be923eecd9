/*
 * Note annotation shown as an icon, whose box, contents and icon name are set at construction. The
 * icon name can be replaced later and is stored as given.
 */
package com.pspdfkit.annotations;

import android.graphics.RectF;

/**
 * A note shown as an icon on the page.
 */
public class NoteAnnotation extends Annotation {

    private String iconName;

    public NoteAnnotation(int pageNumber, RectF boundingBox, String contents, String iconName) {
        super(pageNumber);
        setBoundingBox(boundingBox);
        setContents(contents);
        this.iconName = iconName;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.NOTE;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }
}
