/*
 * Asks the user to confirm removing a bookmark and, on OK, starts the removal through
 * BookmarkUtils.removeBookmarkAsync. The topic comes from the arguments written by newInstance.
 * onCreateDialog reads it into mTopic, which onClick then uses. The visible text is looked up by
 * key through StringUtils, and Cancel only dismisses.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valvifen.android.lap.utils.BookmarkUtils;
import com.valvifen.android.lap.utils.StringUtils;

public class RemoveBookmarkDialog extends BaseDialogFragment implements
        DialogInterface.OnClickListener {

    public static final String DIALOG_TAG = "RemoveBookmarkDialog";

    private String mTopic;
    private String mTitle;

    public static RemoveBookmarkDialog newInstance(String topic) {
        final RemoveBookmarkDialog f = new RemoveBookmarkDialog();

        Bundle args = new Bundle();
        args.putString("topic", topic);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final StringUtils stringUtils = new StringUtils(getActivity());

        String title = stringUtils.getString("dialog_delete_bookmark_title");
        String message = stringUtils.getString("dialog_delete_bookmark_message");
        String ok = stringUtils.getString("button_ok");
        String cancel = stringUtils.getString("button_cancel");

        // Stored in fields here so onClick, which runs later, uses the values from the arguments.
        mTopic = getArguments().getString("topic");
        mTitle = getArguments().getString("title");

        AlertDialog dialog = getAlertDialogBuilder(getActivity()).setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, this)
                .setNegativeButton(cancel, this)
                .create();

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The removal is asynchronous, so the dialog closes without waiting for its outcome or
        // reporting it.
        if(which == DialogInterface.BUTTON_POSITIVE) {

                BookmarkUtils bu = new BookmarkUtils(getActivity());
                bu.removeBookmarkAsync(mTopic, mTitle);
        }

    }

    @Override
    public String getDialogTag() {
        return DIALOG_TAG;
    }

}
