package com.valvifen.android.lap.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;

import io.requery.android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a topic's table of contents from the "toc" table of the active bundle's content
 * database: one row a heading, with its title and the anchor that is appended to the page URL.
 */
public class TOCUtils {

    private static final String LOG_TAG = "TOCUtils";

    private ContentDatabaseHelper mContentDbHelper;

    public TOCUtils(Context context) {
        LapBundle lapBundle = BundleProvider.getActiveLapBundle(context);
        mContentDbHelper = new ContentDatabaseHelper(context, lapBundle.getContentDbName());
    }

    public boolean pageHasTOC(int topicId) {
        return getTOCJson(topicId) != null;
    }

    /**
     * Returns the topic's headings as a JSON array of {"title", "value"} objects, or null when
     * the topic has none.
     */
    public String getTOCJson(int topicId) {
        JSONArray items = new JSONArray();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mContentDbHelper.getReadableDatabase();
            cursor = db.query(ContentDatabaseHelper.TABLE_TOC,
                    new String[]{"title", "value"},
                    "topic_id=?",
                    new String[]{String.valueOf(topicId)},
                    null, null, "_id ASC");
            while (cursor.moveToNext()) {
                items.put(new JSONObject()
                        .put("title", cursor.getString(0))
                        .put("value", cursor.getString(1)));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to read the table of contents", e);
        } finally {
            if (cursor != null) { cursor.close(); }
            if (db != null) { db.close(); }
        }
        return items.length() > 0 ? items.toString() : null;
    }
}
