/*
 * Just before the note editor's picker panel is first drawn, starts its expand animation from 0 to
 * the height it was just measured at.
 */
package com.pspdfkit.framework.annotations.editors;

import android.view.View;
import android.view.ViewTreeObserver;

final class NoteEditorPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final NoteAnnotationEditorFragment fragment;

    NoteEditorPreDrawListener(NoteAnnotationEditorFragment noteAnnotationEditorFragment) {
        this.fragment = noteAnnotationEditorFragment;
    }

    @Override
    public final boolean onPreDraw() {
        this.fragment.animatePickers(this.fragment.pickersLayout, View.VISIBLE, 0, this.fragment.pickersLayout.getHeight());
        // Returning false cancels this drawing pass, so the panel is not drawn at full height for
        // one frame before the animation starts at 0.
        return false;
    }
}
