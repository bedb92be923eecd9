/*
 * Serves read-only queries on the "files" table of the content database that belongs to whichever
 * bundle is active when the query arrives. onCreate registers two URI patterns, one for the whole
 * table and one for a single file, under an authority looked up at runtime. query opens that
 * database and limits columns through sProjectionMap. For a single-file URI it filters on the key
 * column. Insert, delete and update always throw.
 */
package com.valvifen.android.lap.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.FilesProviderMetaData.FilesTableMetaData;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.util.HashMap;
import java.util.Locale;

public class FilesProvider extends ContentProvider {
    private static final String LOG_TAG = "FilesProvider";

    /**
     * Match codes that mUriMatcher returns: "files" gives 0, and "files/<one segment>" gives 1.
     */
    private static final int ALL_FILES_URI_INDICATOR = 0;
    private static final int SINGLE_FILE_URI_INDICATOR = 1;

    /**
     * Built in onCreate. Both getType and query depend on it.
     */
    private UriMatcher mUriMatcher;

    /**
     * Projection map used to select columns from the files table
     */
    public static HashMap<String, String> sProjectionMap;

    static {
        // Projection map used to select columns from the files table
        sProjectionMap = new HashMap<>();
        // Identity mapping, so each listed name resolves to itself. The query builder uses this
        // map to resolve requested column names.
        sProjectionMap.put(FilesTableMetaData._ID, FilesTableMetaData._ID);
        sProjectionMap.put(FilesTableMetaData.COLUMN_KEY, FilesTableMetaData.COLUMN_KEY);
        sProjectionMap.put(FilesTableMetaData.COLUMN_URI, FilesTableMetaData.COLUMN_URI);
        sProjectionMap.put(FilesTableMetaData.COLUMN_PATH, FilesTableMetaData.COLUMN_PATH);
        sProjectionMap.put(FilesTableMetaData.COLUMN_TYPE, FilesTableMetaData.COLUMN_TYPE);
        sProjectionMap.put(FilesTableMetaData.COLUMN_TITLE, FilesTableMetaData.COLUMN_TITLE);
    }

    @Override
    public String getType(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case ALL_FILES_URI_INDICATOR:
                return FilesTableMetaData.CONTENT_TYPE;

            case SINGLE_FILE_URI_INDICATOR:
                return FilesTableMetaData.CONTENT_ITEM_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(FilesTableMetaData.getAuthority(getContext()), FilesTableMetaData.TABLE_NAME, ALL_FILES_URI_INDICATOR);
        mUriMatcher.addURI(FilesTableMetaData.getAuthority(getContext()), FilesTableMetaData.TABLE_NAME + "/*",
                SINGLE_FILE_URI_INDICATOR);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The active bundle is looked up on every call, so results follow the bundle that is
        // active at that moment. With no bundle or an empty database name, the method logs and
        // returns a null cursor.
        LapBundle activeLapBundle = BundleProvider.getActiveLapBundle(getContext());
        if (activeLapBundle == null || TextUtils.isEmpty(activeLapBundle.getContentDbName())) {
            Log.e(LOG_TAG, "Unable to query files table. Active bundle not found.");
            return null;
        }

        ContentDatabaseHelper openHelper = new ContentDatabaseHelper(getContext(), activeLapBundle.getContentDbName());
        SQLiteDatabase db = openHelper.getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(FilesTableMetaData.TABLE_NAME);
        qb.setProjectionMap(sProjectionMap);

        String orderBy;
        // A null or empty sortOrder falls back to "_id ASC".
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = FilesTableMetaData.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        switch (mUriMatcher.match(uri)) {
            case SINGLE_FILE_URI_INDICATOR:
                // The last segment is the file key. sqlEscapeString quotes it and doubles any
                // inner quotes, so a'b becomes key='a''b'. This WHERE text is combined with the
                // caller's selection.
                String fileName = uri.getLastPathSegment();
                qb.appendWhere(String.format(Locale.US, "%s=%s", FilesTableMetaData.COLUMN_KEY,
                        DatabaseUtils.sqlEscapeString(fileName)));
                break;

            // URIs matching neither pattern also land here and query the whole table, unlike
            // getType, which throws for them.
            default:
                // Query for all rows, don't add anything to the SQL WHERE clause
                break;
        }

        return qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }
}
