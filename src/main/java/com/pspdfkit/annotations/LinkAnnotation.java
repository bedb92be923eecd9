package com.pspdfkit.annotations;

import android.graphics.RectF;

import com.pspdfkit.annotations.actions.Action;

/**
 * A link area on a page that runs an action when tapped.
 */
public class LinkAnnotation extends Annotation {

    private final Action action;

    public LinkAnnotation(int pageNumber, RectF boundingBox, Action action) {
        super(pageNumber);
        setBoundingBox(boundingBox);
        this.action = action;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.LINK;
    }

    /**
     * The action of the link, or null if it has none the viewer can run.
     */
    public Action getAction() {
        return action;
    }
}
