/*
 * Asks the user to confirm an installation, showing a caller-supplied title and message, and
 * passes the configuration string back to the host on confirm. newInstance stores all three
 * strings in the arguments, and onCreateDialog reads them and keeps the configuration for onClick.
 * If the host does not implement the listener interface, onAttach logs the cast failure and does
 * not throw.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.valvifen.android.lap.R;

public class WizardConfirmInstallationDialog
		extends
		BaseDialogFragment
		implements
		DialogInterface.OnClickListener
{
	public static final String DIALOG_TAG = "WizardConfirmInstallationDialog";
	public static final String LOG_TAG = "ConfirmInstallDialog";
	public interface WizardConfirmInstallationDialogListener
	{
		void onConfirmInstallDialogPositiveClick(String configuration);
	}
	
	/**
	 * Read in onCreateDialog and returned unchanged on the positive click.
	 */
	private String mConfiguration;
	private WizardConfirmInstallationDialogListener mListener;
	
	public static WizardConfirmInstallationDialog newInstance(String configuration, String message,
															  String title)
	{
		Bundle args = new Bundle();
		args.putString("configuration", configuration);
		args.putString("message", message);
		args.putString("title", title);
		
		WizardConfirmInstallationDialog dialog = new WizardConfirmInstallationDialog();
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		mConfiguration = args.getString("configuration");
		String title = args.getString("title");
		String message = args.getString("message");
		
		AlertDialog.Builder builder = getAlertDialogBuilder(getActivity());
		builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.lap_confirm_installation_dialog_positive_btn, this)
				.setNegativeButton(R.string.lap_confirm_installation_dialog_negative_btn, this);
		return builder.create();
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		try
		{
			mListener = (WizardConfirmInstallationDialogListener)context;
		}
		catch(ClassCastException e)
		{
			Log.d(LOG_TAG, Log.getStackTraceString(e));
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The negative button only dismisses the dialog, and only the positive press is reported.
		if(which == DialogInterface.BUTTON_POSITIVE)
			mListener.onConfirmInstallDialogPositiveClick(mConfiguration);
	}
	
	@Override
	public String getDialogTag()
	{
		return DIALOG_TAG;
	}
}
