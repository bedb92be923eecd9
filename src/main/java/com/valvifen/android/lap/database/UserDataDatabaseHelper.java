package com.valvifen.android.lap.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

/**
 * This class holds the user data database. This is a persisted database which holds user-generated
 * content such as bookmarks and notes.
 */
public class UserDataDatabaseHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = "UserDataDatabaseHelper";
    private static final String DB_NAME = "userdata.db";
    private static final int DB_VERSION = 1;
    public static final String TABLE_BOOKMARKS = "bookmarks";
    public static final String TABLE_NOTES = "notes";
    public static final String TABLE_SESSIONS = "sessions";
    private final Context mContext;

    /**
     * Constructor for the user data database.
     *
     * @param context Used to resolve filesystem.
     */
    public UserDataDatabaseHelper(Context context) {
        // Version 1 means onUpgrade is never called until DB_VERSION is raised.
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // ON CONFLICT REPLACE means saving a bookmark for a topic that already has one deletes the
        // old row and inserts a new one with a new _id.
        db.execSQL("CREATE TABLE " + TABLE_BOOKMARKS + " ("
                   + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                   + "topic_id TEXT NOT NULL,"
                   + "timestamp INTEGER(11,0) NOT NULL,"
                   + "is_deleted INTEGER(1,0) NOT NULL DEFAULT 0,"
                   + "UNIQUE (topic_id) ON CONFLICT REPLACE)");

        // Notes follow the same rule: one row per topic_id, and a second insert replaces the
        // first. TABLE_SESSIONS gets no table here, so tableExists reports false for it.
        db.execSQL("CREATE TABLE " + TABLE_NOTES + " ("
                   + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                   + "topic_id TEXT NOT NULL,"
                   + "text TEXT NOT NULL,"
                   + "timestamp INTEGER(11,0) NOT NULL,"
                   + "is_deleted INTEGER(1,0) NOT NULL DEFAULT 0,"
                   + "UNIQUE (topic_id) ON CONFLICT REPLACE)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * Checks for existence of database.
     *
     * @return True if database exists, otherwise false.
     */
    public boolean databaseExists() {
        return mContext.getDatabasePath(DB_NAME).exists();
    }

    /**
     * Checks if a certain table exists in the database.
     *
     * @param tableName Name of the table to check for.
     * @return True if table exists, otherwise false.
     */
    public boolean tableExists(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return false;
        }

        Cursor c = null;
        SQLiteDatabase db = null;

        boolean result = false;

        try {
            db = getReadableDatabase();
            // The table name is bound as a parameter, so no quoting of tableName is needed.
            c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                            new String[]{"table", tableName});
            if (c.moveToFirst()) {
                int count = c.getInt(0);
                result = (count > 0);
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to check if content table exists", e);
            result = false;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                // This closes the helper's shared connection, so any other user of it must reopen
                // it.
                db.close();
            }
        }

        return result;
    }
}
