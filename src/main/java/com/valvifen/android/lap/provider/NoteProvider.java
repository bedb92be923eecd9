/*
 * Serves the user's notes, which live in the user-data database, and attaches topic titles from
 * the active bundle's content database. query filters the notes by URI (one topic, only undeleted
 * notes, or all) and reads every topic. CursorJoiner then merge-joins the two sets on note
 * topic_id = topic filename, and the result is copied into a six-column MatrixCursor. Insert,
 * bulkInsert, update and delete write only to the user-data database. Each notifies the
 * ContentResolver so that observers of these URIs are told about the change.
 */
package com.valvifen.android.lap.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.database.UserDataDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.NoteProviderMetaData.NoteTableMetaData;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.util.HashMap;
import java.util.Locale;

public class NoteProvider extends ContentProvider {
    private static final String LOG_TAG = "NoteProvider";

    /** URI indicator for all notes. */
    private static final int ALL_NOTES_URI_INDICATOR = 0;
    /** URI indicator for all notes not deleted. */
    private static final int ALL_NOT_DELETED_NOTES_URI_INDICATOR = 1;
    /** URI indicator for a single note. */
    private static final int SINGLE_NOTE_URI_INDICATOR = 2;

    /**
     * Filled in onCreate. Every other method routes its URI through it.
     */
    private UriMatcher mUriMatcher;

    /**
     * Projection map used to select columns from the notes table
     */
    public static HashMap<String, String> sProjectionMap;

    static {
        // Projection map used to select columns from the notes table
        sProjectionMap = new HashMap<>();
        // Identity map over the five note columns. The query builder uses it to resolve requested
        // column names.
        sProjectionMap.put(NoteTableMetaData._ID, NoteTableMetaData._ID);
        sProjectionMap.put(NoteTableMetaData.COLUMN_TOPIC_ID, NoteTableMetaData.COLUMN_TOPIC_ID);
        sProjectionMap.put(NoteTableMetaData.COLUMN_TEXT, NoteTableMetaData.COLUMN_TEXT);
        sProjectionMap.put(NoteTableMetaData.COLUMN_TIMESTAMP, NoteTableMetaData.COLUMN_TIMESTAMP);
        sProjectionMap.put(NoteTableMetaData.COLUMN_IS_DELETED, NoteTableMetaData.COLUMN_IS_DELETED);
    }

    @Override
    public String getType(Uri uri) {
        // Both collection URIs report the directory type.
        switch (mUriMatcher.match(uri)) {
            case ALL_NOTES_URI_INDICATOR:
            case ALL_NOT_DELETED_NOTES_URI_INDICATOR:
                return NoteTableMetaData.CONTENT_TYPE;

            case SINGLE_NOTE_URI_INDICATOR:
                return NoteTableMetaData.CONTENT_ITEM_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(NoteTableMetaData.getAuthority(getContext()), NoteTableMetaData.TABLE_NAME, ALL_NOTES_URI_INDICATOR);
        mUriMatcher.addURI(NoteTableMetaData.getAuthority(getContext()), NoteTableMetaData.TABLE_NAME + "/not_deleted", ALL_NOT_DELETED_NOTES_URI_INDICATOR);
        mUriMatcher.addURI(NoteTableMetaData.getAuthority(getContext()), NoteTableMetaData.TABLE_NAME + "/*", SINGLE_NOTE_URI_INDICATOR);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The active bundle decides which content database supplies the topic titles.
        LapBundle activeLapBundle = BundleProvider.getActiveLapBundle(getContext());
        ContentDatabaseHelper contentOpenHelper = new ContentDatabaseHelper(getContext(), activeLapBundle.getContentDbName());
        UserDataDatabaseHelper userDataOpenHelper = new UserDataDatabaseHelper(getContext());

        // Notes and topics sit in separate database files, so they are joined in memory below
        // rather than in SQL.
        SQLiteDatabase userDb = userDataOpenHelper.getReadableDatabase();
        SQLiteDatabase contentDb = contentOpenHelper.getReadableDatabase();

        // Fetch all user notes from user data db
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Topics are read with TopicProvider's projection map from the "topics" table.
        SQLiteQueryBuilder topics_qb = new SQLiteQueryBuilder();
        qb.setTables(NoteTableMetaData.TABLE_NAME);
        qb.setProjectionMap(sProjectionMap);
        topics_qb.setTables("topics");
        topics_qb.setProjectionMap(TopicProvider.sProjectionMap);

        switch (mUriMatcher.match(uri)) {
            case SINGLE_NOTE_URI_INDICATOR:
                // The last segment is a topic id. For example, .../notes/intro.html adds
                // topic_id='intro.html', which is combined with the caller's selection.
                String topicId = uri.getLastPathSegment();
                qb.appendWhere(String.format(Locale.US, "%s=%s", NoteTableMetaData.COLUMN_TOPIC_ID,
                        DatabaseUtils.sqlEscapeString(topicId)));
                break;

            case ALL_NOT_DELETED_NOTES_URI_INDICATOR:
                // This formats to is_deleted=0.
                qb.appendWhere(String.format(Locale.US, "%s=%d", NoteTableMetaData.COLUMN_IS_DELETED, 0));
                break;

            // No filter is added. A URI that matches no pattern also reaches the query below
            // without a filter.
            case ALL_NOTES_URI_INDICATOR:
                break;
        }

        // CursorJoiner needs both inputs sorted ascending on their join keys, so the order is
        // fixed and the caller's sortOrder is ignored. The projection must be null or include
        // topic_id, text, is_deleted and timestamp, because these are read by name during the
        // join.
        Cursor qbCursor = qb.query(userDb, projection, selection, selectionArgs, null, null, "topic_id ASC");
        Cursor topicsCursor = topics_qb.query(contentDb, null, null, null, null, null, "filename ASC");

        // Join user notes records from user data db with content topics records from content db
        CursorJoiner joiner = new CursorJoiner(qbCursor, new String[]{NoteTableMetaData.COLUMN_TOPIC_ID}, topicsCursor, new String[]{"filename"});

        // Create the resulting joined cursor
        String[] columnNames = {NoteTableMetaData._ID, "filename", NoteTableMetaData.COLUMN_TEXT, "title", NoteTableMetaData.COLUMN_IS_DELETED, NoteTableMetaData.COLUMN_TIMESTAMP};
        // The column order matches NoteTableMetaData's INDEX_* constants: _id at 0, filename at 1,
        // text at 2, title at 3, is_deleted at 4 and timestamp at 5.
        MatrixCursor cursor = new MatrixCursor(columnNames);

        // Only BOTH produces a row. Notes without a matching topic and topics without notes are
        // dropped.
        for (CursorJoiner.Result joinerResult : joiner) {
            switch (joinerResult) {
                // On BOTH, each cursor is positioned on its matching row. _id is taken from the
                // topic row, not the note row.
                case BOTH:
                    // handle case where a row in cursorA matches a row in cursorB
                    long _id = topicsCursor.getLong(topicsCursor.getColumnIndex(NoteTableMetaData._ID));
                    String topic_id = topicsCursor.getString(topicsCursor.getColumnIndex("filename"));
                    String text = qbCursor.getString(qbCursor.getColumnIndex(NoteTableMetaData.COLUMN_TEXT));
                    String title = topicsCursor.getString(topicsCursor.getColumnIndex("title"));
                    int is_deleted = qbCursor.getInt(qbCursor.getColumnIndex(NoteTableMetaData.COLUMN_IS_DELETED));
                    long timestamp = qbCursor.getLong(qbCursor.getColumnIndex(NoteTableMetaData.COLUMN_TIMESTAMP));
                    cursor.addRow(new Object[] { _id, topic_id, text, title, is_deleted, timestamp });
                    break;
            }
        }

        // Values are already copied into the MatrixCursor, so the source cursors can be closed.
        qbCursor.close();
        topicsCursor.close();

        // Ties the result to the request URI so that change notifications can reach this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        // Only the whole collection is deleted, as the notes sync does before it inserts the
        // server's list.
        if (mUriMatcher.match(uri) != ALL_NOTES_URI_INDICATOR) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The caller's where clause and arguments pass straight through. A null where clause
        // removes every note row.
        SQLiteDatabase userdb = new UserDataDatabaseHelper(getContext()).getWritableDatabase();
        int rowCount = userdb.delete(NoteTableMetaData.TABLE_NAME, s, strings);
        getContext().getContentResolver().notifyChange(uri, null);
        return rowCount;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        SQLiteDatabase userdb = new UserDataDatabaseHelper(getContext()).getWritableDatabase();

        // Both "notes" and "notes/<id>" insert the same way, and the segment is not used.
        // "notes/not_deleted" throws.
        switch (mUriMatcher.match(uri)) {
            case ALL_NOTES_URI_INDICATOR:
                break;
            case SINGLE_NOTE_URI_INDICATOR:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // insert returns -1 on failure, so observers are notified only when a row is added.
        long rowId = userdb.insert(NoteTableMetaData.TABLE_NAME, null, contentValues);
        Uri insertUri = NoteTableMetaData.getContentUri(getContext());

        if (rowId > -1) {
            getContext().getContentResolver().notifyChange(insertUri, null);
        }

        // The row id is appended to the base URI. Row 7 gives .../notes/7, and a failed insert
        // gives .../notes/-1.
        Uri.Builder uriBuilder = insertUri.buildUpon();
        uriBuilder.appendEncodedPath(Long.toString(rowId));
        insertUri = uriBuilder.build();

        return insertUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Only the "notes" URI writes anything. Any other URI returns 0 without touching the
        // database.
        int uriType = mUriMatcher.match(uri);
        int insertedRows = 0;

        switch (uriType) {
            case ALL_NOTES_URI_INDICATOR:
                SQLiteDatabase userdb = new UserDataDatabaseHelper(getContext()).getWritableDatabase();
                try {
                    // All inserts share one transaction.
                    userdb.beginTransaction();
                    for (ContentValues value : values) {
                        if(userdb.insert(NoteTableMetaData.TABLE_NAME, null, value) > 0) {
                            insertedRows++;
                        }
                    }
                    userdb.setTransactionSuccessful();
                } catch (Exception e) {
                    // setTransactionSuccessful is skipped, so endTransaction rolls back. For
                    // example, if 5 values are given and the third throws, 0 is returned and
                    // nothing is stored.
                    insertedRows = 0;
                    Log.d(LOG_TAG, Log.getStackTraceString(e));
                } finally {
                    userdb.endTransaction();
                }
                break;
        }

        // No notification is sent when nothing was inserted.
        if(insertedRows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return insertedRows;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        SQLiteDatabase userdb = new UserDataDatabaseHelper(getContext()).getWritableDatabase();

        int rowCount = 0;
        String where;
        switch (mUriMatcher.match(uri)) {
            // The caller's where clause is used as is. A null where clause updates every note.
            case ALL_NOTES_URI_INDICATOR:
                where = s;
                rowCount = userdb.update(NoteTableMetaData.TABLE_NAME, contentValues, where, strings);
                break;

            // The topic-id filter is combined with the caller's clause in parentheses. For
            // example, .../notes/intro.html with "is_deleted=0" gives topic_id='intro.html' AND
            // (is_deleted=0).
            case SINGLE_NOTE_URI_INDICATOR:
                where = String.format(Locale.US, "%s=%s", NoteTableMetaData.COLUMN_TOPIC_ID,
                        DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                if (!TextUtils.isEmpty(s)) {
                    where += String.format(Locale.US, " AND (%s)", s);
                }
                rowCount = userdb.update(NoteTableMetaData.TABLE_NAME, contentValues, where, strings);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Observers of the base "notes" URI are notified, not the request URI, and only when at
        // least one row changed.
        if(rowCount > 0) {
            Uri updateUri = NoteTableMetaData.getContentUri(getContext());
            getContext().getContentResolver().notifyChange(updateUri, null);
        }

        return rowCount;
    }
}
