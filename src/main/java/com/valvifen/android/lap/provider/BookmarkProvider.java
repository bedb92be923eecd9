/*
 * Serves the bookmarks table of the user-data database through Android's content provider
 * interface. onCreate builds a URI matcher for three shapes: the whole table, the table limited to
 * rows not marked deleted, and one topic id in the last path segment. query, delete and update
 * turn the matched shape into a WHERE fragment on topic_id or is_deleted, while insert and
 * bulkInsert write rows whatever the topic segment says. A write that changes at least one row
 * notifies observers of the table's content URI, and cursors from query watch the URI they were
 * queried with.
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

import com.valvifen.android.lap.database.UserDataDatabaseHelper;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.util.HashMap;
import java.util.Locale;

public class BookmarkProvider extends ContentProvider {

    private static final String LOG_TAG = "BookmarkProvider";
    /**
     * Match codes returned by the matcher. query and getType handle all three, while delete,
     * update and insert throw on the not-deleted code and bulkInsert ignores it.
     */
    private static final int ALL_BOOKMARKS_URI_INDICATOR = 0;
    private static final int ALL_NOT_DELETED_BOOKMARKS_URI_INDICATOR = 1;
    private static final int SINGLE_BOOKMARK_URI_INDICATOR = 2;
    /**
     * Maps each column a caller may request to itself, and SQLiteQueryBuilder resolves the
     * requested projection through it, so query works only with these four columns; it is static,
     * so every instance shares it.
     */
    public static HashMap<String, String> sProjectionMap;
    static {
        sProjectionMap = new HashMap<>();
        sProjectionMap.put(BookmarkProviderMetaData.BookmarkTableMetaData._ID,
                BookmarkProviderMetaData.BookmarkTableMetaData._ID);
        sProjectionMap.put(BookmarkProviderMetaData.BookmarkTableMetaData.COLUMN_TOPIC_ID,
                BookmarkProviderMetaData.BookmarkTableMetaData.COLUMN_TOPIC_ID);
        sProjectionMap.put(BookmarkProviderMetaData.BookmarkTableMetaData.COLUMN_TIMESTAMP,
                BookmarkProviderMetaData.BookmarkTableMetaData.COLUMN_TIMESTAMP);
        sProjectionMap.put(BookmarkProviderMetaData.BookmarkTableMetaData.COLUMN_IS_DELETED,
                BookmarkProviderMetaData.BookmarkTableMetaData.COLUMN_IS_DELETED);
    }

    private UriMatcher mUriMatcher;
    /**
     * Created once in onCreate and shared by every later call, each of which asks it for a
     * readable or writable database.
     */
    private UserDataDatabaseHelper mUserDataDbHelper;

    @Override
    public boolean onCreate() {
        // onCreate runs before the other provider methods, so they can rely on both fields being
        // set.
        mUserDataDbHelper = new UserDataDatabaseHelper(getContext());

        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The authority is looked up again for each pattern: it is the declared authority whose
        // last dot-separated part equals BookmarkProvider, ignoring case.
        mUriMatcher.addURI(BookmarkProviderMetaData.BookmarkTableMetaData.getAuthority(getContext()),
                BookmarkProviderMetaData.BookmarkTableMetaData.TABLE_NAME,
                ALL_BOOKMARKS_URI_INDICATOR);
        // The literal not_deleted path is added before the wildcard, and UriMatcher tries children
        // in the order they were added, so bookmarks/not_deleted reaches the filter code and a
        // topic id spelled not_deleted cannot be addressed as a single bookmark.
        mUriMatcher.addURI(BookmarkProviderMetaData.BookmarkTableMetaData.getAuthority(getContext()),
                BookmarkProviderMetaData.BookmarkTableMetaData.TABLE_NAME + "/not_deleted",
                ALL_NOT_DELETED_BOOKMARKS_URI_INDICATOR);
        mUriMatcher.addURI(BookmarkProviderMetaData.BookmarkTableMetaData.getAuthority(getContext()),
                BookmarkProviderMetaData.BookmarkTableMetaData.TABLE_NAME + "/*",
                SINGLE_BOOKMARK_URI_INDICATOR);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final SQLiteDatabase db = mUserDataDbHelper.getReadableDatabase();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(BookmarkProviderMetaData.BookmarkTableMetaData.TABLE_NAME);
        queryBuilder.setProjectionMap(sProjectionMap);

        String orderBy;
        // An empty or null sortOrder falls back to timestamp ASC, so callers that pass none get
        // the smallest timestamps first.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = BookmarkProviderMetaData.BookmarkTableMetaData.DEFAULT_SORT_ORDER;
        }
        else {
            orderBy = sortOrder;
        }

        int uriType = mUriMatcher.match(uri);
        switch (uriType) {
            case SINGLE_BOOKMARK_URI_INDICATOR:
                // The last path segment is the topic id; sqlEscapeString quotes it and doubles
                // embedded quotes before it goes into the WHERE text, so topic a'b becomes
                // topic_id='a''b'.
                String topic = uri.getLastPathSegment();
                queryBuilder.appendWhere(String.format(Locale.US, "%s=%s",
                        BookmarkProviderMetaData.BookmarkTableMetaData.COLUMN_TOPIC_ID,
                        DatabaseUtils.sqlEscapeString(topic)));
                break;
            case ALL_NOT_DELETED_BOOKMARKS_URI_INDICATOR:
                // Not-deleted means is_deleted equals 0, giving the fixed fragment is_deleted=0;
                // rows holding any other value, NULL included, are left out.
                queryBuilder.appendWhere(String.format(Locale.US, "%s=%d",
                        BookmarkProviderMetaData.BookmarkTableMetaData.COLUMN_IS_DELETED, 0));
                break;
        }

        // The builder joins the fragment appended above and the caller's selection with AND, and
        // selectionArgs bind only the placeholders in that selection; grouping and having are not
        // used.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null,
                                           orderBy);
        // The cursor watches the request URI, while the write methods notify the table's content
        // URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Both collection shapes report the directory MIME type, a topic URI reports the item
        // type, and any other URI throws.
        switch (mUriMatcher.match(uri)) {
            case ALL_BOOKMARKS_URI_INDICATOR:
            case ALL_NOT_DELETED_BOOKMARKS_URI_INDICATOR:
                return BookmarkProviderMetaData.BookmarkTableMetaData.CONTENT_TYPE;
            case SINGLE_BOOKMARK_URI_INDICATOR:
                return BookmarkProviderMetaData.BookmarkTableMetaData.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /**
     * Removes bookmark rows outright rather than soft-deleting them. A change notification is
     * sent when rows are removed, as in insert and update.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mUserDataDbHelper.getWritableDatabase();
        int deletedRows;

        switch (mUriMatcher.match(uri)) {
            // Deleting the collection URI applies selection and selectionArgs. A null selection
            // empties the whole table.
            case ALL_BOOKMARKS_URI_INDICATOR:
                deletedRows = db.delete(BookmarkProviderMetaData.BookmarkTableMetaData.TABLE_NAME,
                                        selection, selectionArgs);
                break;
            case SINGLE_BOOKMARK_URI_INDICATOR:
                // As in query, the topic from the last segment is escaped and quoted into a
                // topic_id comparison.
                String topic = uri.getLastPathSegment();
                String where = String.format(Locale.US, "%s=%s",
                        BookmarkProviderMetaData.BookmarkTableMetaData.COLUMN_TOPIC_ID,
                        DatabaseUtils.sqlEscapeString(topic));

                // The caller's selection is ANDed in parentheses: for topic t1 and selection
                // timestamp < ?, the clause is topic_id='t1' AND (timestamp < ?), and
                // selectionArgs fill the placeholder.
                if (!TextUtils.isEmpty(selection)) {
                    where += String.format(Locale.US, " AND (%s)", selection);
                }
                deletedRows = db.delete(BookmarkProviderMetaData.BookmarkTableMetaData.TABLE_NAME,
                                        where, selectionArgs);
                break;
            // The not_deleted URI is not accepted here and throws like any unknown URI.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (deletedRows > 0) {
            getContext().getContentResolver().notifyChange(
                    BookmarkProviderMetaData.BookmarkTableMetaData.getContentUri(getContext()),
                    null);
        }
        return deletedRows;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mUserDataDbHelper.getWritableDatabase();
        long rowId;

        switch (mUriMatcher.match(uri)) {
            case ALL_BOOKMARKS_URI_INDICATOR:
            // Both the collection URI and a topic URI insert the same way; the topic segment is
            // ignored, so topic_id has to come from values.
            case SINGLE_BOOKMARK_URI_INDICATOR:
                rowId = db.insert(BookmarkProviderMetaData.BookmarkTableMetaData.TABLE_NAME, null,
                                  values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // db.insert returns -1 when the row could not be written, and in that case no notification
        // is sent.
        if (rowId > -1) {
            Uri bookmarkUri = BookmarkProviderMetaData.BookmarkTableMetaData.getContentUri(getContext());
            getContext().getContentResolver().notifyChange(bookmarkUri, null);
        }

        Uri.Builder uriBuilder = BookmarkProviderMetaData.BookmarkTableMetaData.getContentUri(getContext()).buildUpon();
        uriBuilder.appendEncodedPath(Long.toString(rowId));
        return uriBuilder.build();
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final int match = mUriMatcher.match(uri);
        int insertedRows = 0;
        // Only the collection URI writes; any other URI returns 0 without opening the database.
        if (match == ALL_BOOKMARKS_URI_INDICATOR) {
            final SQLiteDatabase db = mUserDataDbHelper.getWritableDatabase();
            try {
                // All rows go into one transaction. endTransaction commits only if
                // setTransactionSuccessful was reached after the whole loop; an exception leaves
                // it unmarked, so every row is rolled back.
                db.beginTransaction();
                for (ContentValues value : values) {
                    long id = db.insert(BookmarkProviderMetaData.BookmarkTableMetaData.TABLE_NAME, null, value);
                    // A row counts only when its id is greater than zero; a failed insert returns
                    // -1, leaves the count unchanged, and the loop goes on.
                    if (id > 0) {
                        insertedRows++;
                    }
                }
                db.setTransactionSuccessful();
            }
            catch (Exception e) {
                // After a rollback nothing was written, so the count goes back to 0 and the
                // exception is logged at debug level instead of thrown.
                insertedRows = 0;
                Log.d(LOG_TAG, Log.getStackTraceString(e));
            }
            finally {
                db.endTransaction();
            }
        }
        // One notification covers the whole batch, and none is sent when no row was inserted.
        if (insertedRows > 0) {
            Uri bookmarkUri = BookmarkProviderMetaData.BookmarkTableMetaData.getContentUri(getContext());
            getContext().getContentResolver().notifyChange(bookmarkUri, null);
        }
        return insertedRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mUserDataDbHelper.getWritableDatabase();
        int updatedRows;

        switch (mUriMatcher.match(uri)) {
            // The collection URI applies the caller's selection unchanged, so a null selection
            // updates every row.
            case ALL_BOOKMARKS_URI_INDICATOR:
                updatedRows = db.update(BookmarkProviderMetaData.BookmarkTableMetaData.TABLE_NAME,
                                        values, selection, selectionArgs);
                break;
            case SINGLE_BOOKMARK_URI_INDICATOR:
                // A topic URI limits the update to that topic_id and ANDs any caller selection in
                // parentheses, as delete does.
                String topic = uri.getLastPathSegment();
                String where = String.format(Locale.US, "%s=%s",
                        BookmarkProviderMetaData.BookmarkTableMetaData.COLUMN_TOPIC_ID,
                        DatabaseUtils.sqlEscapeString(topic));
                if (!TextUtils.isEmpty(selection)) {
                    where += String.format(Locale.US, " AND (%s)", selection);
                }
                updatedRows = db.update(BookmarkProviderMetaData.BookmarkTableMetaData.TABLE_NAME,
                        values, where, selectionArgs);
                break;
            // The not_deleted URI cannot be updated and throws like any unknown URI.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (updatedRows > 0) {
            getContext().getContentResolver().notifyChange(
                    BookmarkProviderMetaData.BookmarkTableMetaData.getContentUri(getContext()),
                    null);
        }
        return updatedRows;
    }

}
