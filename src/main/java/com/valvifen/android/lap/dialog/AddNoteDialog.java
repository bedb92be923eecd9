/*
 * Shows a themed AlertDialog with one text field for writing or editing a note, and hands the
 * typed text to a listener when OK is pressed. newInstance puts any existing note in the fragment
 * arguments. onCreateDialog then inflates the layout, prefills the field and wires both buttons to
 * this fragment's onClick. The listener is supplied through setAddNoteDialogListener rather than
 * taken from the host activity, and Cancel does nothing beyond the built-in dismissal.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.utils.StringUtils;

public class AddNoteDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String DIALOG_TAG = "AddNoteDialog";

    /**
     * Set only through the setter, and the positive branch of onClick calls it without a null
     * check, so it has to be set before the user can confirm.
     */
    private AddNoteDialogListener mListener;

    private EditText mNoteEditText;

    public interface AddNoteDialogListener {
        public void onAddNoteDialogPositiveClick(String note);
    }

    public static AddNoteDialog newInstance(String note) {
        final AddNoteDialog f = new AddNoteDialog();

        Bundle args = new Bundle();
        args.putString("note", note);
        f.setArguments(args);
        return f;
    }

    public void setAddNoteDialogListener(AddNoteDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final StringUtils stringUtils = new StringUtils(getActivity());

        String existingNote = getArguments().getString("note");
        String title = stringUtils.getString("view_note_title");
        String placeHolder = stringUtils.getString("view_note_placeholder");
        String ok = stringUtils.getString("button_ok");
        String cancel = stringUtils.getString("button_cancel");

        final View layout = getActivity().getLayoutInflater().inflate(R.layout.lap_dialog_add_note, null);
        mNoteEditText = (EditText) layout.findViewById(R.id.lap_note_edittext);
        mNoteEditText.setHint(placeHolder);

        // A null or empty note leaves the field blank, so the placeholder hint shows.
        if(existingNote != null && existingNote.length() > 0) {
            mNoteEditText.append(existingNote);
        }

        AlertDialog dialog = getAlertDialogBuilder(getActivity()).setTitle(title)
            .setView(layout)
            .setPositiveButton(ok, this)
            .setNegativeButton(cancel, this)
            .create();

        return dialog;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            if(mNoteEditText != null) {
                // Whatever the field holds is passed on, including an empty string if the user
                // cleared it.
                String note = mNoteEditText.getText().toString();
                mListener.onAddNoteDialogPositiveClick(note);
            }
        }
    }

    @Override
    public String getDialogTag() {
        return DIALOG_TAG;
    }
}
