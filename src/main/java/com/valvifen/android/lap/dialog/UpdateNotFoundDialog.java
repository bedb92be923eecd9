/*
 * Tells the user that no update was found and reports the OK press to the host. It takes no
 * arguments. onAttach casts the host context to UpdateNotFoundDialogListener and throws if the
 * host does not implement it, and onClick forwards the press.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valvifen.android.lap.R;

public class UpdateNotFoundDialog
		extends
		BaseDialogFragment
		implements
		DialogInterface.OnClickListener
{
	public static final String DIALOG_TAG = "UpdateNotFoundDialog";
	
	public interface UpdateNotFoundDialogListener
	{
		void onUpdateNotFoundDialogPositiveClick();
	}
	
	private UpdateNotFoundDialogListener mListener;
	
	public static UpdateNotFoundDialog newInstance()
	{
		UpdateNotFoundDialog dialog = new UpdateNotFoundDialog();
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = getAlertDialogBuilder(getActivity());
		builder.setTitle(R.string.lap_update_not_found_title)
				.setMessage(R.string.lap_update_not_found_message)
				.setCancelable(true)
				.setPositiveButton(R.string.lap_ok_button, this);
		return builder.create();
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		try
		{
			mListener = (UpdateNotFoundDialogListener)context;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement UpdateNotFoundDialogListener");
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only the positive button is registered with this listener, so any click here is the OK
		// press and which is not checked.
		if(mListener != null)
			mListener.onUpdateNotFoundDialogPositiveClick();
	}
	
	@Override
	public String getDialogTag()
	{
		return DIALOG_TAG;
	}
}
