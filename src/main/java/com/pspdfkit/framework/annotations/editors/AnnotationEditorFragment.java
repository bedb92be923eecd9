/*
 * Base dialog for editing one annotation, shown as a fixed-size dialog on tablets and a
 * full-screen panel on phones. Callers set document and dismissListener, and pass the annotation
 * through setAnnotation. The fragment keeps only an AnnotationReference (object and page number)
 * and saves it in its instance state under "annotation". After recreation, onViewCreated reads the
 * reference back and restoreAnnotation loads the annotation from document, handing it to
 * onAnnotationChanged, the hook that subclasses override. On dismissal the listener learns whether
 * a subclass asked for deletion through deleteOnDismiss.
 */
package com.pspdfkit.framework.annotations.editors;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.framework.annotations.AnnotationReference;
import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.framework.utilities.DeviceUtils;
import com.pspdfkit.framework.utilities.PDFLog;
import com.pspdfkit.utils.Optional;

import rx.functions.Action1;

public abstract class AnnotationEditorFragment extends DialogFragment {
    /**
     * Public so the host can set it. setAnnotation compares it by object and page number.
     */
    public AnnotationReference annotationReference;
    /**
     * Must be set before restoreAnnotation runs, otherwise the restore does nothing.
     */
    public DocumentModel document;
    public EditorDismissListener dismissListener;
    /**
     * Subclasses set this before dismissing to ask the listener to delete the annotation. It is
     * never reset here.
     */
    boolean deleteOnDismiss = false;

    public interface EditorDismissListener {
        void onEditorFragmentDismissed(AnnotationEditorFragment annotationEditorFragment, boolean deleteRequested);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring relies on document having been set again before the view is created. If
            // document is still null, restoreAnnotation returns without loading anything.
            this.annotationReference = savedInstanceState.getParcelable("annotation");
            restoreAnnotation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("annotation", this.annotationReference);
    }

    /**
     * Empty by default. It is called from setAnnotation when a different annotation is assigned,
     * and from restoreAnnotation after a successful lookup.
     */
    protected void onAnnotationChanged(Annotation annotation) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean isTablet = DeviceUtils.isTablet(getActivity());
        // Tablets get a title-less dialog with the light dialog theme; phones get a frameless
        // dialog with the panel theme.
        setStyle(isTablet ? DialogFragment.STYLE_NO_TITLE : DialogFragment.STYLE_NO_FRAME, isTablet ? R.style.pspdf__Dialog_Light : R.style.pspdf__Dialog_Light_Panel);
        Dialog onCreateDialog = super.onCreateDialog(savedInstanceState);
        onCreateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // Calling dismiss lets subclass overrides of dismiss run. Returning true consumes
                // the key, so the dialog does not also handle it by itself.
                AnnotationEditorFragment.this.dismiss();
                return true;
            }
        });
        return onCreateDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.dismissListener != null) {
            // Without a listener the dismissal goes unreported.
            this.dismissListener.onEditorFragmentDismissed(this, this.deleteOnDismiss);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            boolean isTablet = DeviceUtils.isTablet(getActivity());
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // On tablets both width and height come from dimension resources; on phones both stay
            // MATCH_PARENT.
            int width = isTablet ? getResources().getDimensionPixelSize(R.dimen.pspdf__annotation_editor_width) : ViewGroup.LayoutParams.MATCH_PARENT;
            if (isTablet) {
                height = getResources().getDimensionPixelSize(R.dimen.pspdf__annotation_editor_height);
            }
            dialog.getWindow().setLayout(width, height);
        }
    }

    public final void setAnnotation(Annotation annotation) {
        // A new reference is made, and the hook called, only when there is none yet or the object
        // or page number differs. For example, object 12 on page 3 replaced by object 12 on page 4
        // counts as a change, but passing the same annotation twice does not.
        if (this.annotationReference == null || annotation.getObjectNumber() != this.annotationReference.objectNumber || annotation.getPageNumber() != this.annotationReference.pageNumber) {
            this.annotationReference = new AnnotationReference(annotation);
            onAnnotationChanged(annotation);
        }
    }

    /** Looks up the referenced annotation in the document and passes it to {@link #onAnnotationChanged(Annotation)}. */
    public final void restoreAnnotation() {
        if (this.annotationReference != null && this.document != null) {
            this.annotationReference.getAnnotation(this.document).subscribe(new Action1<Object>() {
                @Override
                public final void call(Object obj) {
                    Optional optional = (Optional) obj;
                    // An empty result leaves the editor as it is. Errors are only logged.
                    if (optional.isPresent()) {
                        AnnotationEditorFragment.this.onAnnotationChanged((Annotation) optional.get());
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public final void call(Throwable throwable) {
                    PDFLog.logWarning("AnnotationEditorFragment", throwable, "Could not restore annotation from instance state.");
                }
            });
        }
    }
}
