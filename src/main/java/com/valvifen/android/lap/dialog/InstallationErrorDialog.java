/*
 * Reports a failed installation of a LapBundle and lets the user retry, delete or acknowledge it,
 * depending on two flags passed to newInstance. onCreateDialog rebuilds the dialog from the
 * arguments and keeps the bundle in mLapBundle so onClick can hand it to the host activity. That
 * activity must implement InstallationErrorDialogListener. Each button maps to its own listener
 * callback.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.model.LapBundle;

public class InstallationErrorDialog extends BaseDialogFragment implements
        DialogInterface.OnClickListener {

    public static final String DIALOG_TAG = "InstallationErrorDialog";

    private InstallationErrorDialogListener mListener;
    private LapBundle mLapBundle;

    public interface InstallationErrorDialogListener {
        public void onInstallationErrorDialogPositiveClick(LapBundle lapBundle);
        public void onInstallationErrorDialogNegativeClick(LapBundle lapBundle);
        public void onInstallationErrorDialogNeutralClick(LapBundle lapBundle);
    }

    public static InstallationErrorDialog newInstance(LapBundle lapBundle, String title,
            String message, boolean allowRetry, boolean allowDelete) {
        final InstallationErrorDialog f = new InstallationErrorDialog();

        Bundle args = new Bundle();
        args.putParcelable("lap_bundle", lapBundle);
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("show_retry_button", allowRetry);
        args.putBoolean("show_delete_button", allowDelete);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mLapBundle = args.getParcelable("lap_bundle");
        String title = args.getString("title");
        String message = args.getString("message");
        boolean retry = args.getBoolean("show_retry_button");
        boolean delete = args.getBoolean("show_delete_button");

        AlertDialog.Builder builder = getAlertDialogBuilder(getActivity());
        builder.setTitle(title).setMessage(message);

        // Example: retry true and delete false gives only a Retry button, and both true gives
        // Retry and Delete. In these cases back may cancel.
        if (retry) {
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.lap_retry_button, this);
        }

        if (delete) {
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.lap_delete_button, this);
        }

        // With neither option, OK is the only way out. Back cancelling is switched off on the
        // builder and also on the fragment, since DialogFragment applies its own cancelable
        // setting to the dialog it shows.
        if (!retry && !delete) {
            builder.setCancelable(false);
            setCancelable(false);
            builder.setNeutralButton(R.string.lap_ok_button, this);
        }

        AlertDialog alert = builder.create();
        // Touches outside never dismiss it, whatever the flags.
        alert.setCanceledOnTouchOutside(false);
        return alert;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            mListener = (InstallationErrorDialogListener) activity;
        } catch (ClassCastException e) {
            // Attaching to an activity without the listener fails at once with a descriptive
            // message.
            throw new ClassCastException(activity.toString()
                    + " must implement InstallationErrorDialogListener");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Each button passes the same bundle read in onCreateDialog. The neutral case is reachable
        // only when neither flag was set.
        if (mListener != null) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    mListener.onInstallationErrorDialogPositiveClick(mLapBundle);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    mListener.onInstallationErrorDialogNegativeClick(mLapBundle);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    mListener.onInstallationErrorDialogNeutralClick(mLapBundle);
                    break;
            }
        }
    }

    @Override
    public String getDialogTag() {
        return DIALOG_TAG;
    }

}
