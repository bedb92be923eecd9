package com.valvifen.android.lap.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents the database with a user guide content. The instance of
 * this class provides access to the database.
 */
public class ContentDatabaseHelper extends SQLiteOpenHelper {

    private static final String SRC_DB_NAME = "content.sqlite";

    private static final String LOG_TAG = "ContentDatabaseHelper";

    private boolean mIsInitializing;

    public static final int DB_VERSION = 7;

    // The following constants contains the database table names
    public static final String TABLE_TOPICS = "topics";
    public static final String TABLE_CATEGORIES = "categories";
    public static final String TABLE_FILES = "files";
    public static final String TABLE_SETTINGS = "settings";
    public static final String TABLE_MENU = "menu";
    public static final String TABLE_TOC = "toc";
    public static final String TABLE_STRINGS = "strings";
    public static final String TABLE_EXTERNAL_TOPICS = "external_topics";
    public static final String TABLE_ALIAS = "alias";
    public static final String TABLE_HIDDEN_ALIAS = "hidden_alias";

    private SQLiteDatabase mDatabase;
    private String mDbName;
    private final Context mContext;


    /**
     * Default constructor for this helper class. Will not open a database but will work as a
     * prerequisite for database transactions.
     *
     * @param context Used to resolve filesystem.
     * @param dbName Name of database to work with.
     */
    public ContentDatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, DB_VERSION);
        mDbName = dbName;
        mContext = context;
    }

    /**
     * Copies the content database from the "db" folder of an unpacked bundle into the database
     * path of this helper, replacing any existing database.
     *
     * @param bundlePath Current unpacked bundle.
     * @return True upon successful import of database file from filesystem to database.
     */
    public boolean importBundleDatabase(String bundlePath) {
        boolean returnValue = false;
        SQLiteDatabase sqLiteDatabase = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // try to create the database file
            File dbFile = mContext.getDatabasePath(mDbName);
            // Any old file and its side files are removed first, so the copy below starts from an
            // empty target rather than merging into a stale database.
            if (dbFile.exists()) {
                deleteDatabase();
            }
            // Opening the helper here creates an empty database file at dbFile; the bundle copy
            // then overwrites that file byte for byte while this handle stays open until the
            // finally block.
            sqLiteDatabase = getReadableDatabase();


            File bundleFolder = new File(bundlePath);
            File file = new File(bundleFolder, "db");

            File sourceFile = new File(file, SRC_DB_NAME);
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(dbFile);

            byte buffer[] = new byte[1024];
            int length;
            // read() returns -1 at end of stream, so the loop stops there; a zero-length read also
            // ends it.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            // Only reached when every byte was copied; any exception, including a missing source
            // file, leaves the result false.
            returnValue = true;

        } catch (Exception ex) {
            Log.e(LOG_TAG, Log.getStackTraceString(ex));
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                // The connection opened above is closed last, after both streams, so the next open
                // reads the copied file rather than the cached empty one.
                if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                    sqLiteDatabase.close();
                }
            } catch (IOException e) {
                Log.d(LOG_TAG, Log.getStackTraceString(e));
            }
        }

        return returnValue;
    }

    /**
     * Checks for existence of database.
     *
     * @return True if database exists, otherwise false.
     */
    public boolean databaseExists() {
        return mContext.getDatabasePath(mDbName).exists();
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
            // The table name is bound as a parameter, so any string can be passed without quoting.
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
            // Closing here also closes the instance cached by getDatabaseLocked, so the next call
            // reopens it.
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    /**
     * Deletes the database from the filesystem
     *
     * @return True if the database was deleted, otherwise false.
     */
    public boolean deleteDatabase() {
        boolean deleted = false;
        try {
            File file = mContext.getDatabasePath(mDbName);

            if (file.exists()) {
                // The result is true if any one of these files was removed, not only the main
                // file.
                deleted |= file.delete();
                deleted |= new File(file.getPath() + "-journal").delete();
                deleted |= new File(file.getPath() + "-shm").delete();
                deleted |= new File(file.getPath() + "-wal").delete();

                File dir = file.getParentFile();
                if (dir != null) {
                    final String prefix = file.getName() + "-mj";
                    // listFiles can return null if the directory cannot be read; the loop then
                    // throws and the catch below logs it.
                    File[] files = dir.listFiles(pathname -> pathname.getName().startsWith(prefix));
                    for (File masterJournal : files) {
                        deleted |= masterJournal.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to delete database", e);
        }
        return deleted;
    }

    /**
     * Schema and upgrades come from the imported bundle file, so both callbacks stay empty; the
     * version is read back through getDatabaseVersion instead.
     */
    @Override public void onCreate(SQLiteDatabase db) {}

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Both accessors lock on this, matching the synchronized close, so open and close never
        // interleave.
        synchronized (this) {
            return getDatabaseLocked(false);
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized (this) {
            return getDatabaseLocked(true);
        }
    }

    /**
     * Checks what database version the currently persisted store is on.
     *
     * @return Version of database or 0 if it could not be read.
     */
    public int getDatabaseVersion() {
        int version = 0;
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
            version = database.getVersion();
        } catch (SQLiteException exception) {
            Log.e(LOG_TAG, Log.getStackTraceString(exception));
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return version;
    }

    /**
     * Checks if the version of the currently persisted database is out of sync with the version
     * hardcoded in this class.
     *
     * @return True if the versions are out of sync, otherwise false.
     */
    public boolean hasVersionMismatch() {
        return getDatabaseVersion() != DB_VERSION;
    }

    /**
     * Must be called with the lock on this held. A cached open database is reused unless writable
     * access is asked for and it is read-only; in that case it is opened again.
     */
    private SQLiteDatabase getDatabaseLocked(boolean writable) {
        SQLiteDatabase db = mDatabase;
        if (db != null) {
            if (!db.isOpen()) {
                // The database was closed; forget the cached instance.
                db = null;
                mDatabase = null;
            } else if (!writable || !db.isReadOnly()) {
                // The database is already open for business.
                return db;
            } else {
                // Read-only connection cannot serve a write request; close it and open again.
                db.close();
                db = null;
                mDatabase = null;
            }
        }

        // Catches a re-entrant open from onConfigure or a subclass, which would otherwise loop.
        if (mIsInitializing) {
            throw new IllegalStateException("getDatabase called recursively");
        }

        try {
            mIsInitializing = true;

            if (db == null) {
                String path = mContext.getDatabasePath(mDbName).getPath();
                try {
                    db = SQLiteDatabase.openOrCreateDatabase(path, null, null);
                } catch (SQLiteException ex) {
                    // A writable request never falls back; only readable requests retry in
                    // read-only mode.
                    if (writable) {
                        throw ex;
                    }
                    Log.e(LOG_TAG, "Couldn't open " + mDbName + " for writing (will try read-only):", ex);
                    db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY, null);
                }
            }

            // Runs on every fresh open, so the WAL setting holds on each connection.
            onConfigure(db);

            if (db.isReadOnly()) {
                Log.w(LOG_TAG, "Opened " + mDbName + " in read-only mode");
            }

            mDatabase = db;
            return db;
        } finally {
            mIsInitializing = false;
            // If onConfigure threw, db was never cached, so it is closed here instead of leaking.
            if ((db != null) && (db != mDatabase)) {
                db.close();
            }
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // disable Write-Ahead Logging
        db.disableWriteAheadLogging();
    }

    @Override
    public synchronized void close() {
        // Closing while getDatabaseLocked is opening would leave mDatabase half set.
        if (mIsInitializing) {
            throw new IllegalStateException("Closed during initialization");
        }

        if ((mDatabase != null) && mDatabase.isOpen()) {
            mDatabase.close();
            mDatabase = null;
        }
    }
}
