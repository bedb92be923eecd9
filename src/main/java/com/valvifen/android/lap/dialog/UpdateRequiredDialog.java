/*
 * Tells the user an update is required and sends OK or cancel back to the host, with the LapBundle
 * on OK. onCreateDialog reads the bundle from the arguments, then reads two PrefUtils flags to
 * decide whether a cancel button is offered. Back presses and outside touches do not close the
 * dialog, so the user leaves through a button. onAttach requires the host to implement
 * UpdateRequiredDialogListener.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.utils.PrefUtils;

public class UpdateRequiredDialog
		extends
		BaseDialogFragment
		implements
		DialogInterface.OnClickListener
{
	public static final String DIALOG_TAG = "UpdateRequiredDialog";
	public interface UpdateRequiredDialogListener
	{
		void onUpdateRequiredDialogPositiveClick(LapBundle lapBundle);
		void onUpdateRequiredDialogNegativeClick();
	}
	
	private LapBundle mLapBundle;
	private UpdateRequiredDialogListener mListener;
	
	public static UpdateRequiredDialog newInstance(LapBundle lapBundle)
	{
		Bundle args = new Bundle();
		args.putParcelable("lap_bundle", lapBundle);
		
		UpdateRequiredDialog fragment = new UpdateRequiredDialog();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		mLapBundle = args.getParcelable("lap_bundle");
		
		boolean closeable = PrefUtils.getIsCloseable(getActivity());
		boolean multi = PrefUtils.getIsMultiBundleInstall(getActivity());
		
		AlertDialog.Builder builder = getAlertDialogBuilder(getActivity());
		// Not cancelable by back, so the user must pick a button; the fragment sets the dialog's
		// cancelable state when it shows it.
		setCancelable(false);
		builder.setMessage(R.string.lap_update_required_message)
				.setCancelable(false)
				.setPositiveButton(R.string.lap_ok_button, this);
		
		// Cancel appears if either flag is true, and with both false OK is the only button.
		if(closeable || multi)
			builder.setNegativeButton(R.string.lap_cancel_button, this);
		
		AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
		
		// The message view is looked up after show(), once the dialog's content is set up, and its
		// text is then centred.
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		
		return dialog;
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			mListener = (UpdateRequiredDialogListener)context;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement UpdateRequiredDialogListener");
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Any button other than positive or negative is ignored.
		if(mListener != null)
		{
			if(which == DialogInterface.BUTTON_POSITIVE)
				mListener.onUpdateRequiredDialogPositiveClick(mLapBundle);
			else if(which == DialogInterface.BUTTON_NEGATIVE)
				mListener.onUpdateRequiredDialogNegativeClick();
		}
	}
	
	@Override
	public String getDialogTag()
	{
		return DIALOG_TAG;
	}
}
