/*
 * Reads feature flags and other values from a key/value "settings" table stored in the content
 * database of whichever bundle is active when the instance is created. getSetting performs one
 * query per call, and each is...Enabled check is true only when the stored value is exactly "YES".
 */
package com.valvifen.android.lap.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;

import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class SettingUtils {

    private static final String LOG_TAG = "SettingUtils";

    private Context mContext;
    private ContentDatabaseHelper mContentDbHelper;

    /**
     * The active bundle is looked up once here, so the database name stays fixed for this instance
     * even if a different bundle becomes active later.
     */
    public SettingUtils(Context context) {
        mContext = context;

        LapBundle lapBundle = BundleProvider.getActiveLapBundle(mContext);
        mContentDbHelper = new ContentDatabaseHelper(mContext, lapBundle.getContentDbName());
    }

    /**
     * Returns the "value" column of the first row whose key matches, or null when no row matches;
     * the readable database is opened and then closed on every call.
     */
    public String getSetting(String settingKey) {
        String settingValue = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mContentDbHelper.getReadableDatabase();
            cursor = db.query("settings",
                    new String[]{
                            "_id",
                            "key",
                            "value"
                    },
                    "key=?",
                    new String[]{settingKey},
                    null, null, null, null);

            // No ordering is applied, so when several rows share a key, the first row the query
            // returns is the one used.
            if ((cursor != null) && cursor.moveToFirst()) {
                settingValue = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (CursorIndexOutOfBoundsException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        } finally {
            if (db != null) { db.close(); }
            if (cursor != null) { cursor.close();}
        }
        return settingValue;
    }

    public boolean isTOCFeatureEnabled() {
        // Each feature check compares against "YES" exactly and returns false if the setting row
        // is absent, since getSetting returns null then.
        return "YES".equals(getSetting("feature_toc"));
    }

    public boolean isNotesFeatureEnabled() {
        return "YES".equals(getSetting("feature_notes"));
    }

    public boolean isSyncNotesEnabled() {
        return "YES".equals(getSetting("feature_sync_notes"));
    }

    public boolean isFeedbackFeatureEnabled() {
        return "YES".equals(getSetting("feature_feedback"));
    }

    public boolean isSyncBookmarksEnabled() {
        return "YES".equals(getSetting("feature_sync_bookmarks"));
    }

    public boolean isFtsFeatureEnabled() {
        return "YES".equals(getSetting("feature_fts"));
    }
}
