/*
 * Shows a list dialog of table-of-contents titles and reports the chosen entry's "value" string to
 * a listener. The caller passes a JSON array of objects to newInstance. onCreateDialog parses it
 * into mTOCItems and shows each object's "title" as a row, and onClick uses the row index to look
 * up the same object again. The listener comes from setTOCDialogListener or, if none was set, from
 * the host context in onAttach, and it is also told when the dialog starts and pauses.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TOCDialog
		extends BaseDialogFragment
		implements DialogInterface.OnClickListener
{
	public interface TOCDialogListener
	{
		void onTOCItemClick(String url);
		void onTOCDialogStart();
		void onTOCDialogPause();
	}
	private static final String LOG_TAG = "TOCDialog";
	public static final String DIALOG_TAG = "TOCDialog";
	
	private TOCDialogListener mListener;
	/**
	 * Parsed in onCreateDialog and kept for onClick, with row position i in the list matching
	 * array index i.
	 */
	private JSONArray mTOCItems;
	
	public static TOCDialog newInstance(String tocItems)
	{
		TOCDialog fragment = new TOCDialog();
		Bundle args = new Bundle();
		// The framework keeps fragment arguments across recreation, so the JSON text is parsed
		// again in onCreateDialog rather than carried in a field.
		args.putString("toc_json", tocItems);
		fragment.setArguments(args);
		return fragment;
	}
	
	public void setTOCDialogListener(TOCDialogListener listener)
	{
		mListener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		String tocItemsJSON = args.getString("toc_json");
		
		try
		{
			// Convert JSON items to list of strings
			mTOCItems = new JSONArray(tocItemsJSON);
			ArrayList<CharSequence> itemArray = new ArrayList<CharSequence>();
			// Each element must be an object with a "title" string, or a JSONException skips the
			// dialog. Example: [{"title":"Intro","value":"a.html"}] gives one row "Intro".
			for(int i = 0; i < mTOCItems.length(); i++)
			{
				JSONObject tocItem = mTOCItems.getJSONObject(i);
				itemArray.add(tocItem.getString("title"));
			}
			
			final CharSequence[] items = itemArray.toArray(new CharSequence[itemArray.size()]);
			
			// Initialize alert dialog
			AlertDialog.Builder builder = getAlertDialogBuilder(getActivity());
			builder.setItems(items, this);
			return builder.create();
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, Log.getStackTraceString(e));
		}
		
		// Reached only when parsing fails, and then no dialog object is returned.
		return null;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The listener is set through setTOCDialogListener or taken from the host in onAttach,
		// and may be absent when the system recreates the dialog.
		if(mListener != null)
			mListener.onTOCDialogStart();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if(mListener != null)
			mListener.onTOCDialogPause();
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// A listener set before attach takes priority, and the host is used only if it implements
		// the interface.
		if(mListener == null && context instanceof TOCDialogListener)
			mListener = (TOCDialogListener) context;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		try
		{
			// Get corresponding TOC item and trigger listener with its value
			JSONObject tocItem = mTOCItems.getJSONObject(which);
			if(mListener != null)
				mListener.onTOCItemClick(tocItem.getString("value"));
		}
		catch(JSONException e)
		{
			Log.e(LOG_TAG, Log.getStackTraceString(e));
		}
	}
	
	@Override
	public String getDialogTag()
	{
		return DIALOG_TAG;
	}
}
