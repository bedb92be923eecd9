/*
 * Keeps the database that records installed bundles: the base helper opens the file at
 * VERSION_CURRENT, calling onCreate for a new file and onUpgrade for an older one.
 * getNumOfInstalledBundles counts bundle rows whose installation_status equals the installed
 * status constant.
 */
package com.valvifen.android.lap.database;

import android.content.Context;
import android.util.Log;

import com.valvifen.android.lap.Constants;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

/**
 * This class holds the installation database. This is a persisted database which stores information
 * about installed bundles.
 */
public class InstallationDatabaseHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = "InstallDatabaseHelper";

    private static final String DB_NAME = "installation.db";

    // Database version history.
    private static final int VERSION_INITIAL = 1;
    private static final int VERSION_150901 = 2;
    /**
     * This value goes to the base helper, so raising it makes existing files pass through
     * onUpgrade on their next open.
     */
    private static final int VERSION_CURRENT = VERSION_150901;

    private final Context mContext;

    public static final String TABLE_BUNDLES = "bundles";

    /**
     * Constructor for the installation database.
     *
     * @param context Used to resolve filesystem.
     */
    public InstallationDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION_CURRENT);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ON CONFLICT IGNORE drops an insert whose key already exists and keeps the old row;
        // installation_status falls back to 0 when not given.
        db.execSQL("CREATE TABLE " + TABLE_BUNDLES + " ("
                   + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                   + "key TEXT,"
                   + "is_active BOOLEAN,"
                   + "configuration TEXT,"
                   + "product_information TEXT,"
                   + "token TEXT,"
                   + "include_images BOOLEAN,"
                   + "file_id TEXT,"
                   + "content_db_name TEXT,"
                   + "updated_date INTEGER,"
                   + "is_update_available BOOLEAN,"
                   + "installation_status INTEGER NOT NULL DEFAULT 0,"
                   + "installation_path TEXT,"
                   + "UNIQUE (key) ON CONFLICT IGNORE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Matches only the step from version 1 to 2, which adds the product_information column
        // that onCreate already includes for new files.
        if (oldVersion == VERSION_INITIAL && newVersion == VERSION_CURRENT) {
            db.execSQL("ALTER TABLE " + TABLE_BUNDLES + " ADD COLUMN product_information TEXT;");
        }

    }

    /**
     * Returns count for all bundles whose installation status is 2 (installed).
     *
     * @return Number of installed bundles.
     */
    public long getNumOfInstalledBundles() {
        SQLiteDatabase database = null;
        long numOfEntries = 0;
        try {
            database = getReadableDatabase();
            // The status is bound as a string argument, and the count covers only rows that match
            // it.
            numOfEntries = database.queryNumEntries(TABLE_BUNDLES, "installation_status = ?", new String[]{Integer.toString(Constants.Installation.STATUS_INSTALLED)});
        } catch (Exception exception) {
            // On any failure the count stays 0, the same result as having no installed bundles.
            Log.i(LOG_TAG, "Unable to get number of installed bundles");
        } finally {
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
        return numOfEntries;
    }
}
