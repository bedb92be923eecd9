/*
 * Shows an alert dialog with a single-line text field pre-filled with the given default name. On
 * OK the trimmed text is saved as the creator name in the annotation preferences and passed to the
 * listener. An empty name, the Cancel button and dismissing the dialog all end in onAbort instead.
 * The listener is stored only in a field set by show, and each callback checks it for null.
 */
package com.pspdfkit.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pspdfkit.R;
import com.pspdfkit.framework.preferences.AnnotationPreferences;

/**
 * Asks for the author name written into new annotations and stores it in the annotation
 * preferences.
 */
public class AnnotationCreatorInputDialogFragment extends DialogFragment {

    public interface OnAnnotationCreatorSetListener {
        void onAnnotationCreatorSet(String creator);

        void onAbort();
    }

    private static final String FRAGMENT_TAG = "PSPDFKit.AnnotationCreatorInputDialog";
    private static final String ARG_DEFAULT_CREATOR = "PSPDFKit.DefaultCreator";

    private OnAnnotationCreatorSetListener listener;

    /**
     * The default name travels in the arguments, so it is still there when the dialog is rebuilt.
     * The listener is not in the arguments.
     */
    public static void show(FragmentManager fragmentManager, String defaultCreator, OnAnnotationCreatorSetListener listener) {
        final AnnotationCreatorInputDialogFragment dialog = new AnnotationCreatorInputDialogFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_DEFAULT_CREATOR, defaultCreator);
        dialog.setArguments(args);
        dialog.listener = listener;
        dialog.show(fragmentManager, FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        input.setSingleLine(true);
        // May be null, which leaves the field empty.
        input.setText(requireArguments().getString(ARG_DEFAULT_CREATOR));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pspdf__annotation_creator)
                .setView(input)
                .setPositiveButton(R.string.pspdf__ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are removed, so " x " is stored as "x", and input
                        // made only of spaces counts as empty.
                        final String creator = input.getText().toString().trim();
                        if (creator.isEmpty()) {
                            // An empty name leaves the stored preference unchanged and is reported
                            // like a cancel.
                            abort();
                            return;
                        }
                        // The name is saved before the listener is told, so the listener already
                        // sees the new preference.
                        AnnotationPreferences.getInstance(getActivity()).setCreatorName(creator);
                        if (listener != null) {
                            listener.onAnnotationCreatorSet(creator);
                        }
                    }
                })
                .setNegativeButton(R.string.pspdf__cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        abort();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or an outside touch also reports onAbort.
        abort();
    }

    private void abort() {
        if (listener != null) {
            listener.onAbort();
        }
    }
}
