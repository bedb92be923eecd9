/*
 * Builds a themed, indeterminate progress dialog that a tap outside it cannot close.
 */
package com.valvifen.android.lap.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.utils.PrefUtils;

/**
 * Spinner shown while a user-triggered update check runs; BaseActivity dismisses it by its tag
 * when the check completes.
 */
public class CheckForUpdateProgressDialog extends BaseDialogFragment {

    /**
     * Must stay the tag BaseActivity looks up to dismiss the dialog.
     */
    public static final String DIALOG_TAG = "CheckForUpdateProgressDialog";

    public static CheckForUpdateProgressDialog newInstance() {
        return new CheckForUpdateProgressDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), PrefUtils.getDialogThemeId(getActivity()));
        // Indeterminate because the check gives no amount of progress to show.
        progressDialog.setIndeterminate(true);
        // Keeps a stray tap from hiding the spinner while the check is still running.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.lap_progress_initiating));
        return progressDialog;
    }

    @Override
    public String getDialogTag() {
        return DIALOG_TAG;
    }
}
