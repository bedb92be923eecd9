/*
 * Looks up a user interface string by key. The content database helper is built once from the
 * active bundle, and each getString call opens the readable database, reads the matching row and
 * closes both cursor and database before returning.
 */
package com.valvifen.android.lap.utils;

import android.content.Context;
import android.database.Cursor;

import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;

import io.requery.android.database.sqlite.SQLiteDatabase;

/**
 * Reads the user interface strings from the "strings" table of the active bundle's content
 * database, the way {@link SettingUtils} reads settings.
 */
public class StringUtils {

    private ContentDatabaseHelper mContentDbHelper;

    /**
     * The active bundle is looked up only here, so this instance keeps reading the same bundle's
     * database even if another bundle becomes active later.
     */
    public StringUtils(Context context) {
        LapBundle lapBundle = BundleProvider.getActiveLapBundle(context);
        mContentDbHelper = new ContentDatabaseHelper(context, lapBundle.getContentDbName());
    }

    public String getString(String stringKey) {
        String value = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mContentDbHelper.getReadableDatabase();
            cursor = db.query(ContentDatabaseHelper.TABLE_STRINGS,
                    new String[]{"_id", "key", "value"},
                    "key=?",
                    new String[]{stringKey},
                    null, null, null, null);

            // Only the first matching row is read; with no match the method returns null.
            if ((cursor != null) && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("value"));
            }
        } finally {
            // Closing in finally releases the cursor and database even when the query throws.
            if (cursor != null) { cursor.close(); }
            if (db != null) { db.close(); }
        }
        return value;
    }
}
