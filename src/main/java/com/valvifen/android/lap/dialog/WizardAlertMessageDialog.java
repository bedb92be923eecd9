/*
 * Shows a single caller-supplied message, centred, with one OK button. The button is wired to this
 * class's onClick, which has an empty body, so pressing OK only dismisses the dialog. There is no
 * listener interface and no onAttach.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class WizardAlertMessageDialog
		extends
		BaseDialogFragment
		implements
		DialogInterface.OnClickListener
{
	public static final String DIALOG_TAG = "WizardAlertMessageDialog";
	
	public static WizardAlertMessageDialog newInstance(String message)
	{
		WizardAlertMessageDialog dialog = new WizardAlertMessageDialog();
		Bundle args = new Bundle();
		args.putString("message", message);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		// The message is the literal text passed to newInstance, not a resource id.
		String message = args.getString("message");
		
		AlertDialog.Builder builder = getAlertDialogBuilder(getActivity());
		
		// Set message
		builder.setMessage(message);
		
		// Set buttons and action listeners
		builder.setNeutralButton(android.R.string.ok, this);
		
		// Create dialog
		AlertDialog dialog = builder.show();
		
		// Center align text
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		
		return dialog;
	}
	
	@Override
	public String getDialogTag()
	{
		return DIALOG_TAG;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	
	}
}
