/*
 * Wraps a platform ProgressDialog in a fragment. newInstance stores the message, indeterminate
 * flag and style in the arguments, and onCreateDialog rebuilds the dialog from them with the theme
 * id from PrefUtils. It has no buttons and cannot be cancelled by back or by outside touches, so
 * whoever shows it must dismiss it.
 */
package com.valvifen.android.lap.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.valvifen.android.lap.utils.PrefUtils;

public class LapProgressDialog extends BaseDialogFragment {

    public static final String DIALOG_TAG = "LapProgressDialog";

    public static LapProgressDialog newInstance(CharSequence message, boolean indeterminite, int progressStyle) {
        final LapProgressDialog f = new LapProgressDialog();

        Bundle args = new Bundle();
        args.putCharSequence("message", message);
        args.putBoolean("indeterminate", indeterminite);
        args.putInt("progress_style", progressStyle);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        CharSequence message = args.getCharSequence("message");
        boolean indeterminite = args.getBoolean("indeterminate");
        int progressStyle = args.getInt("progress_style");

        int themeId = PrefUtils.getDialogThemeId(getActivity());

        ProgressDialog progressDialog = new ProgressDialog(getActivity(), themeId);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(indeterminite);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Applied after the horizontal style, so the style passed by the caller is the one in
        // effect.
        progressDialog.setProgressStyle(progressStyle);
        progressDialog.setMessage(message);
        return progressDialog;
    }

    @Override
    public String getDialogTag() {
        return DIALOG_TAG;
    }

}
