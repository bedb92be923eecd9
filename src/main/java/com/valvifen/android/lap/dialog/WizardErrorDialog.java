/*
 * Shows a wizard error with one button and reports the press to the host. The message is the
 * caller's description when it has text, and otherwise the error code is formatted into a string
 * resource. The text is centred after the dialog is shown. If the host does not implement
 * WizardErrorDialogListener, onAttach logs the failure and does not throw.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.valvifen.android.lap.R;

public class WizardErrorDialog
		extends
		BaseDialogFragment
		implements
		DialogInterface.OnClickListener
{
	/**
	 * The dialog tag and the log tag share one text, which differs from the class name.
	 */
	public static final String DIALOG_TAG = "InstallationErrorDialog";
	private static final String LOG_TAG = "InstallationErrorDialog";
	public interface WizardErrorDialogListener
	{
		void onErrorDialogPositiveClick();
	}
	
	private WizardErrorDialogListener mListener;
	
	public static WizardErrorDialog newInstance(int errorCode, String desc)
	{
		WizardErrorDialog dialog = new WizardErrorDialog();
		
		Bundle args = new Bundle();
		args.putInt("errorCode", errorCode);
		args.putString("description", desc);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		int errorCode = args.getInt("errorCode");
		String desc = args.getString("description");
		String messageText = desc;
		
		// Example: code 42 with a null or empty description shows the resource text with 42 in its
		// integer placeholder. A description "Disk full" is shown as given and the code is not
		// displayed.
		if (desc == null || desc.isEmpty())
		{
			messageText = String.format(getResources().getString(R.string.lap_wizard_error_dialog_message), errorCode);
		}
		
		AlertDialog.Builder builder = getAlertDialogBuilder(getActivity());
		
		// Set message
		builder.setMessage(messageText);
		
		// Set buttons and action listeners
		builder.setPositiveButton(R.string.lap_wizard_error_dialog_positive_btn, this);
		
		// Create dialog
		AlertDialog dialog = builder.show();
		
		// Center align text
		TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
		messageView.setGravity(Gravity.CENTER);
		return dialog;
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		try
		{
			mListener = (WizardErrorDialogListener)context;
		}
		catch(ClassCastException e)
		{
			Log.d(LOG_TAG, Log.getStackTraceString(e));
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(which == DialogInterface.BUTTON_POSITIVE)
			mListener.onErrorDialogPositiveClick();
	}
	
	@Override
	public String getDialogTag()
	{
		return DIALOG_TAG;
	}
}
