/*
 * Tells the user a connection is unavailable and offers Retry or Cancel, and either button
 * finishes the host activity. The message comes from the description argument, or from a bundled
 * string when that is null or empty. The dialog is shown inside onCreateDialog so its message view
 * can be centred before it is returned. Retry starts WizardActivity again after finishing the
 * current one.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.activity.WizardActivity;

public class ConnectivityDialog extends BaseDialogFragment implements
        DialogInterface.OnClickListener {

    public static final String DIALOG_TAG = "ConnectivityDialog";

    private static final String LOG_TAG = "ConnectivityDialog";

    public static ConnectivityDialog newInstance(String description) {
        final ConnectivityDialog f = new ConnectivityDialog();

        Bundle args = new Bundle();
        args.putString("description", description);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String description = getArguments().getString("description", null);

        AlertDialog.Builder builder = getAlertDialogBuilder(getActivity());
        
        // Example: newInstance("") and newInstance(null) both fall back to
        // lap_connectivity_message.
        if (description == null || description.isEmpty()) {
            description = getResources().getString(R.string.lap_connectivity_message);
        }   
        
        builder.setMessage(description);
        builder.setTitle(R.string.lap_connectivity_title);
        builder.setPositiveButton(R.string.lap_retry_button, this);
        builder.setNegativeButton(R.string.lap_cancel_button, this);

        // Show the build dialog so we can format the message
        AlertDialog alert = builder.show();
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        return alert;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();

            getActivity().finish();
            Intent intent = new Intent(getActivity(), WizardActivity.class);
            // NO_HISTORY keeps the new WizardActivity out of the back stack once the user
            // navigates away from it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } else {
            dialog.dismiss();
            getActivity().finish();
        }
    }

    @Override
    public String getDialogTag() {
        return DIALOG_TAG;
    }

}
