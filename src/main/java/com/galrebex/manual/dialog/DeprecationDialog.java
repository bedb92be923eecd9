/*
 * Builds a one-button alert with BaseDialogFragment's builder and passes the button press to a
 * listener that the host sets. Without a listener, the press only dismisses the dialog.
 */
package com.galrebex.manual.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.galrebex.manual.R;
import com.valvifen.android.lap.dialog.BaseDialogFragment;

/**
 * Tells the user that the app is being retired. It cannot be cancelled; its only button moves on.
 */
public class DeprecationDialog extends BaseDialogFragment {

    public static final String DIALOG_TAG = "DeprecationDialog";

    public interface DeprecationDialogListener {
        void onDeprecationDialogNeutralClick();
    }

    /**
     * This field is not saved with the fragment, so after recreation it stays null until the host
     * sets it again.
     */
    private DeprecationDialogListener mListener;

    public static DeprecationDialog newInstance() {
        return new DeprecationDialog();
    }

    public void setDeprecationDialogListener(DeprecationDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setCancelable(false) on the fragment blocks both the back button and touches outside the
        // dialog, which leaves the neutral button as the only way to close it.
        setCancelable(false);
        AlertDialog.Builder builder = getAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.deprecation_dialog_title)
                .setMessage(R.string.deprecation_dialog_message)
                .setNeutralButton(R.string.deprecation_dialog_button, (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onDeprecationDialogNeutralClick();
                    }
                });
        return builder.create();
    }

    @Override
    public String getDialogTag() {
        return DIALOG_TAG;
    }
}
