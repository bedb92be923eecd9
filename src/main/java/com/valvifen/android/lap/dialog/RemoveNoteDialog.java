/*
 * Asks the user to confirm deleting the note attached to a topic, then removes it with NoteUtils
 * and shows a toast when that succeeds. The topic travels in the fragment arguments and is copied
 * to mTopic in onCreateDialog for use in onClick. All text, including the toast, is looked up by
 * key through StringUtils, and Cancel only dismisses.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.valvifen.android.lap.utils.NoteUtils;
import com.valvifen.android.lap.utils.StringUtils;

public class RemoveNoteDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String DIALOG_TAG = "RemoveNoteDialog";

    private String mTopic;


    public static RemoveNoteDialog newInstance(String topic) {
        final RemoveNoteDialog f = new RemoveNoteDialog();

        Bundle args = new Bundle();
        args.putString("topic", topic);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final StringUtils stringUtils = new StringUtils(getActivity());

        String title = stringUtils.getString("dialog_delete_note_title");
        String message = stringUtils.getString("dialog_delete_note_message");
        String ok = stringUtils.getString("button_ok");
        String cancel = stringUtils.getString("button_cancel");

        // Read here, before any click can happen, so onClick has the topic.
        mTopic = getArguments().getString("topic");

        AlertDialog dialog = getAlertDialogBuilder(getActivity()).setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, this).setNegativeButton(cancel, this).create();

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if(which == DialogInterface.BUTTON_POSITIVE) {

            StringUtils stringUtils = new StringUtils(getActivity());

            // Remove note
            final NoteUtils noteUtils = new NoteUtils(getActivity());
            boolean ok = noteUtils.removeNote(mTopic);

            // The result decides the toast: true shows status_note_removed, while false shows
            // nothing, so a failed removal is silent.
            if(ok) {
                String msg = stringUtils.getString("status_note_removed");
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }

        }

    }

    @Override
    public String getDialogTag() {
        return DIALOG_TAG;
    }


}
