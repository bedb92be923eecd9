/*
 * Read-only content provider over the external_topics table in the content database of whichever
 * bundle BundleProvider reports as active. Each query resolves the active bundle, opens a new
 * ContentDatabaseHelper for that bundle's database name, and returns a cursor wrapper that closes
 * the helper when the cursor is closed. URIs name either the whole table or one external topic in
 * the last path segment, and insert, update and delete change nothing.
 */
package com.valvifen.android.lap.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.util.HashMap;
import java.util.Locale;

public class ExternalTopicProvider extends ContentProvider {

    // constants/variables
    private static final String LOG_TAG = "ExternalTopicProvider";
    /**
     * Match codes for the whole-table and single-topic patterns.
     */
    private static final int ALL_EXTERNAL_TOPICS_URI_INDICATOR = 0;
    private static final int SINGLE_EXTERNAL_TOPIC_URI_INDICATOR = 1;

    /**
     * Maps each of the three columns to itself so SQLiteQueryBuilder resolves the requested
     * projection through them; it is static and shared by every instance.
     */
    public static HashMap<String, String> sProjectionMap;

    static {
        sProjectionMap = new HashMap<>();
        sProjectionMap.put(ExternalTopicProviderMetaData.ExternalTopicTableMetaData._ID,
                ExternalTopicProviderMetaData.ExternalTopicTableMetaData._ID);
        sProjectionMap.put(
                ExternalTopicProviderMetaData.ExternalTopicTableMetaData.COLUMN_EXTERNAL_TOPIC,
                ExternalTopicProviderMetaData.ExternalTopicTableMetaData.COLUMN_EXTERNAL_TOPIC);
        sProjectionMap.put(
                ExternalTopicProviderMetaData.ExternalTopicTableMetaData.COLUMN_TOPIC_ID,
                ExternalTopicProviderMetaData.ExternalTopicTableMetaData.COLUMN_TOPIC_ID);
    }

    // class variables
    private UriMatcher mUriMatcher;

    @Override
    public boolean onCreate() {
        // Both patterns use the declared authority whose last dot-separated part equals
        // ExternalTopicProvider. No database is opened here, because which database is read
        // depends on the bundle active at query time.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(
                ExternalTopicProviderMetaData.ExternalTopicTableMetaData.getAuthority(getContext()),
                ExternalTopicProviderMetaData.ExternalTopicTableMetaData.TABLE_NAME,
                ALL_EXTERNAL_TOPICS_URI_INDICATOR);
        mUriMatcher.addURI(
                ExternalTopicProviderMetaData.ExternalTopicTableMetaData.getAuthority(getContext()),
                ExternalTopicProviderMetaData.ExternalTopicTableMetaData.TABLE_NAME + "/*",
                SINGLE_EXTERNAL_TOPIC_URI_INDICATOR);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        // A null active bundle, for example when none is installed or lookup fails, yields no
        // cursor.
        LapBundle activeLapBundle = BundleProvider.getActiveLapBundle(getContext());
        if (activeLapBundle == null) {
            return null;
        }

        // A new helper is created on every query and is closed with the returned cursor. The
        // database name follows the active bundle, so switching bundles changes which file is read.
        final ContentDatabaseHelper contentDatabaseHelper =
                new ContentDatabaseHelper(getContext(),
                        activeLapBundle.getContentDbName());

        SQLiteDatabase db = contentDatabaseHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(ExternalTopicProviderMetaData.ExternalTopicTableMetaData.TABLE_NAME);
        queryBuilder.setProjectionMap(sProjectionMap);

        switch (mUriMatcher.match(uri)) {
            case SINGLE_EXTERNAL_TOPIC_URI_INDICATOR:
                // A single-topic URI filters on external_topic, not topic_id. The last segment is
                // escaped and quoted, so x'y becomes external_topic='x''y'.
                String topic = uri.getLastPathSegment();
                queryBuilder.appendWhere(String.format(Locale.US, "%s=%s",
                        ExternalTopicProviderMetaData.ExternalTopicTableMetaData.COLUMN_EXTERNAL_TOPIC,
                        DatabaseUtils.sqlEscapeString(topic)));
            // With no break above, the single-topic case falls through into this empty case and
            // leaves the switch.
            case ALL_EXTERNAL_TOPICS_URI_INDICATOR:
                // nothing to do here
                break;
            default:
                // An unknown URI logs a warning and is rejected.
                Log.w(LOG_TAG, "Uri for external topics content provider query not found");
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // The caller's selection, selectionArgs and sortOrder are passed through.
        return new CursorWrapper(queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder)) {
            // Closing the cursor closes the underlying cursor and then the per-query helper, so
            // callers must close it to release the database opened for this query.
            @Override
            public void close() {
                super.close();
                contentDatabaseHelper.close();
            }
        };
    }

    @Override
    public String getType(Uri uri) {
        // The whole table reports the directory MIME type and a single topic the item type; any
        // other URI throws.
        switch (mUriMatcher.match(uri)) {
            case ALL_EXTERNAL_TOPICS_URI_INDICATOR:
                return ExternalTopicProviderMetaData.ExternalTopicTableMetaData.CONTENT_TYPE;
            case SINGLE_EXTERNAL_TOPIC_URI_INDICATOR:
                return ExternalTopicProviderMetaData.ExternalTopicTableMetaData.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Writes are not supported: delete and update report 0 rows, insert returns null, and no
        // observers are notified.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
