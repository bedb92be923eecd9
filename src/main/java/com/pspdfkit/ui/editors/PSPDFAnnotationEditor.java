package com.pspdfkit.ui.editors;

import androidx.fragment.app.FragmentManager;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.annotations.editors.a;
import com.pspdfkit.framework.annotations.editors.b;
import com.pspdfkit.utils.Optional;

import rx.Observable;

/**
 * Holds an annotation editor dialog fragment.
 * Add the fragment to the fragment manager calling {@link #show()}. When the editor is dismissed, the
 * {@link OnDismissedListener} can be used to perform additional work after the dialog has been closed.
 *
 * After a configuration change the editor can be restored from a {@link FragmentManager} using
 * {@link #restoreFromState(PSPDFDocument, FragmentManager)}.
 */
public class PSPDFAnnotationEditor {

    /**
     * Listener which is invoked after the editor dialog fragment is dismissed.
     */
    public interface OnDismissedListener {
        void onAnnotationEditorDismissed(PSPDFAnnotationEditor annotationEditor, boolean saveChanges);
    }

    /**
     * Used to identify the editor fragment when installed via a {@link FragmentManager}.
     */
    public static final String FRAGMENT_EDITOR_TAG = "PSPDFKit.AnnotationEditor";

    /**
     * The wrapped editor fragment.
     */
    a fragment;

    private OnDismissedListener onDismissedListener;

    private FragmentManager fragmentManager;

    /**
     * Gets an appropriate annotation editor for the given annotation. The editor is not displayed until
     * {@link #show()} is called. Editors are available only for note annotations.
     *
     * @param annotation The annotation to edit.
     * @param fragmentManager The fragment manager to use to add the editor fragment to.
     * @return The annotation editor instance, or null if no editor is available for the annotation.
     *         You are responsible to call {@link #show()} to show it.
     */
    public static PSPDFAnnotationEditor forAnnotation(Annotation annotation, FragmentManager fragmentManager) {
        if (annotation == null) {
            throw new NullPointerException("Can't create annotation editor: annotation was null.");
        }

        a editorFragment = null;
        // Only NOTE yields an editor. Every other type leaves editorFragment null, so null is
        // returned.
        switch (annotation.getType()) {
            case NOTE:
                editorFragment = createEditorFragment(b.class, fragmentManager);
                break;
        }

        PSPDFAnnotationEditor editor = null;
        if (editorFragment != null) {
            editor = new PSPDFAnnotationEditor(editorFragment, fragmentManager);
            // The annotation is handed over only after the wrapper exists, so the dismiss callback
            // is already in place.
            editorFragment.a(annotation);
        }
        return editor;
    }

    /**
     * Restores te editor from the fragment manager.
     * This method will only be able to return a frafment if the {@link FragmentManager} is
     * around after an orientation change.
     *
     * @return The editor object, or null if not editor has been restored.
     */
    public static PSPDFAnnotationEditor restoreFromState(PSPDFDocument document, FragmentManager manager) {
        // This looks up the same tag that show() uses when adding the fragment.
        a editorFragment = (a) manager.findFragmentByTag(FRAGMENT_EDITOR_TAG);
        PSPDFAnnotationEditor editor = null;
        if (editorFragment != null) {
            // Updates the document as it was recreated during configuration change.
            editorFragment.a_3 = document.getInternal();
            editorFragment.a();
            editor = new PSPDFAnnotationEditor(editorFragment, manager);
        }
        return editor;
    }

    /**
     * A fragment already registered under FRAGMENT_EDITOR_TAG is reused, so two editor dialogs
     * never coexist.
     */
    private static a createEditorFragment(Class<? extends a> clazz, FragmentManager fragmentManager) {
        a editorFragment = (a) fragmentManager.findFragmentByTag(PSPDFAnnotationEditor.FRAGMENT_EDITOR_TAG);
        if (editorFragment == null) {
            try {
                // Reflection needs a public no-argument constructor. Fragments need one anyway to
                // be recreated by the system.
                editorFragment = clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Could not instantiate annotation editor fragment. Fragment requires a public empty constructor!", e);
            }
        }
        return editorFragment;
    }

    /**
     * Every wrapper, whether new or restored, replaces the fragment's callback. So after a
     * configuration change, dismissal reaches the newest wrapper's listener.
     */
    private PSPDFAnnotationEditor(a editorFragment, FragmentManager fragmentManager) {
        super();
        this.fragment = editorFragment;
        this.fragmentManager = fragmentManager;
        this.fragment.c = new a.a_2() {
            @Override
            public void onEditorFragmentDismissed(a editorFragment, boolean saveChanges) {
                // The listener is read at dismissal time, so it may be set any time before the
                // dialog closes. While it is null, dismissal is ignored.
                if (onDismissedListener != null) {
                    onDismissedListener.onAnnotationEditorDismissed(PSPDFAnnotationEditor.this, saveChanges);
                }
            }
        };
    }

    /**
     * Shows the annotation editor fragment.
     */
    public void show() {
        // The tag must stay equal to the one looked up in createEditorFragment and
        // restoreFromState.
        fragment.show(fragmentManager, FRAGMENT_EDITOR_TAG);
    }

    /**
     * Listener called after the dialog has been dismissed by the user.
     */
    public void setOnDismissedListener(OnDismissedListener listener) {
        this.onDismissedListener = listener;
    }

    /**
     * Gets the edited annotation observable.
     * @param document The document to get the annotation for.
     */
    public Observable<Optional<Annotation>> getAnnotation(PSPDFDocument document) {
        return fragment.b_3.a(document.getInternal());
    }

}
