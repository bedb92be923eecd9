/*
 * Adds to CursorAdapter a lookup from a row's "_id" value to its list position.
 */
package com.valvifen.android.lap.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

public abstract class BaseCursorAdapter extends CursorAdapter {

	public BaseCursorAdapter(final Context context, final Cursor cursor, final int flags) {
		super(context, cursor, flags);
	}
	
	/**
	 * Scans from the first row and returns the first matching position, or -1 with no match or no
	 * cursor; the cursor is left on the match or past the end.
	 */
	public int getPositionWithItemId(final long itemId) {
		int position = -1;
		Cursor cursor = getCursor();
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex("_id");
			cursor.moveToFirst();
			
			while (! cursor.isAfterLast()) {
				if (cursor.getLong(columnIndex) == itemId) {
					position = cursor.getPosition();
					break;
				}
				cursor.moveToNext();
			}
		}
		
		return position;
	}
}
