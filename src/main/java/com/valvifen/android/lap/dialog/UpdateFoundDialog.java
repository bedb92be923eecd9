/*
 * Asks the user whether to take a found update, showing its download size, and hands the LapBundle
 * back to the host on yes. newInstance packs the bundle and the byte size into the arguments.
 * onCreateDialog reads them, formats the size into the resource message and builds a yes/no
 * dialog. onAttach requires the host context to implement UpdateFoundDialogListener and throws
 * otherwise.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Formatter;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.model.LapBundle;

public class UpdateFoundDialog
		extends
		BaseDialogFragment
		implements
		DialogInterface.OnClickListener
{
	public static final String DIALOG_TAG = "UpdateFoundDialog";
	public interface UpdateFoundDialogListener
	{
		void onUpdateFoundDialogPositiveClick(LapBundle lapBundle);
	}
	
	/**
	 * Set in onCreateDialog from the arguments and passed unchanged to the listener on yes.
	 */
	private LapBundle mLapBundle;
	private UpdateFoundDialogListener mListener;
	
	public static UpdateFoundDialog newInstance(LapBundle lapBundle, long size)
	{
		Bundle args = new Bundle();
		args.putParcelable("lap_bundle", lapBundle);
		args.putLong("file_size", size);
		
		UpdateFoundDialog fragment = new UpdateFoundDialog();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		mLapBundle = args.getParcelable("lap_bundle");
		long size = args.getLong("file_size");
		
		// Turns the raw byte count into a short readable size string with a unit, using the
		// activity as context.
		String sizeStr = Formatter.formatShortFileSize(getActivity(), size);
		String messageFormatStr = (String)getText(R.string.lap_update_found_message);
		// The resource text must hold one string placeholder, which receives the formatted size.
		String messageStr = String.format(messageFormatStr, sizeStr);
		
		AlertDialog.Builder builder = getAlertDialogBuilder(getActivity());
		builder.setTitle(R.string.lap_update_found_title)
				.setMessage(messageStr)
				.setCancelable(true)
				.setPositiveButton(R.string.lap_yes_button, this)
				.setNegativeButton(R.string.lap_no_button, this);
		return builder.create();
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			mListener = (UpdateFoundDialogListener)context;
		}
		catch(ClassCastException e)
		{
			// Rethrown with a message naming the host, so a failure at attach time states which
			// interface is needed.
			throw new ClassCastException(context.toString() + " must implement UpdateFoundDialogListener");
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The negative button only dismisses the dialog, and nothing is reported for it.
		if(which == DialogInterface.BUTTON_POSITIVE)
		{
			if(mListener != null)
				mListener.onUpdateFoundDialogPositiveClick(mLapBundle);
		}
	}
	
	@Override
	public String getDialogTag()
	{
		return DIALOG_TAG;
	}
}
