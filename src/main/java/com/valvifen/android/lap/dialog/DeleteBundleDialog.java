/*
 * Asks the user to confirm deleting one or more LapBundle objects and reports a Yes answer to the
 * host activity. The bundles and a ready-made string of their titles travel in the fragment
 * arguments. onCreateDialog reads them back and stores the list in mBundlesToDelete for onClick.
 * The listener is the activity the fragment attaches to, and No only dismisses.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.model.LapBundle;

import java.util.ArrayList;

public class DeleteBundleDialog extends BaseDialogFragment implements
        DialogInterface.OnClickListener {

    public static final String DIALOG_TAG = "DeleteBundleDialog";

    private static final String LOG_TAG = "DeleteBundleDialog";

    private ArrayList<LapBundle> mBundlesToDelete;

    private DeleteBundleDialogListener mListener;

    public static DeleteBundleDialog newInstance(ArrayList<LapBundle> bundlesToDelete,
            String bundleTitles) {
        final DeleteBundleDialog f = new DeleteBundleDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("lap_bundles", bundlesToDelete);
        args.putString("lap_bundle_titles", bundleTitles);
        f.setArguments(args);
        return f;
    }

    public interface DeleteBundleDialogListener {
        public void onDeleteBundleDialogPositiveClick(ArrayList<LapBundle> bundlesToDelete);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get arguments
        Bundle args = getArguments();
        mBundlesToDelete = args.getParcelableArrayList("lap_bundles");
        String bundleTitles = args.getString("lap_bundle_titles");

        // The titles string is inserted into the format resource, so bundleTitles fills whatever
        // format specifier lap_delete_bundle_dialog_message contains.
        String message = String.format(
                getResources().getString(R.string.lap_delete_bundle_dialog_message), bundleTitles);

        AlertDialog dialog = getAlertDialogBuilder(getActivity())
                .setTitle(R.string.lap_delete_bundle_dialog_title).setMessage(message)
                .setPositiveButton(getResources().getString(android.R.string.yes), this)
                .setNegativeButton(getResources().getString(android.R.string.no), this).create();

        return dialog;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            mListener = (DeleteBundleDialogListener) activity;
        } catch (ClassCastException e) {
            Log.d(LOG_TAG, Log.getStackTraceString(e));
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list handed over is the one read from the arguments in onCreateDialog.
        if (which == DialogInterface.BUTTON_POSITIVE && mListener != null) {
            mListener.onDeleteBundleDialogPositiveClick(mBundlesToDelete);
        }
    }

    @Override
    public String getDialogTag() {
        return DIALOG_TAG;
    }

}
