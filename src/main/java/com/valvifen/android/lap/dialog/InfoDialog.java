/*
 * Shows a themed message, looked up by key through StringUtils when the dialog is built, with a
 * single OK button.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.utils.StringUtils;

/**
 * Dialogs that displays a text with no interaction with the user. There is an OK button
 * that will just dismiss the dialog.
 */
public class InfoDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String DIALOG_TAG = "InfoDialog";

    public static InfoDialog newInstance(String messageKey) {
        final InfoDialog f = new InfoDialog();

        Bundle args = new Bundle();
        args.putString("message_key", messageKey);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the key is stored in the arguments, so the text is resolved again each time the
        // dialog is recreated.
        String messageKey = getArguments().getString("message_key");
        String message = new StringUtils(getActivity()).getString(messageKey);

        AlertDialog alert = getAlertDialogBuilder(getActivity()).setMessage(message)
                .setNeutralButton(R.string.lap_ok_button, this).create();
        // Touches outside are ignored, but the back key can still cancel it.
        alert.setCanceledOnTouchOutside(false);
        return alert;
    }

    @Override
    public String getDialogTag() {
        return DIALOG_TAG;
    }

    /**
     * Nothing to do here, because the AlertDialog closes itself when OK is tapped.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
