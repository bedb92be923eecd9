/*
 * Each query opens the active bundle's content database and builds a SQLiteQueryBuilder query over
 * the topics table. The URI matched against the patterns from onCreate picks the WHERE clause: the
 * caller's own for the whole table, a file name match for one topic, an IN list for bookmarks and
 * a title substring match for search. Rows come sorted by title unless the caller gives an order.
 * Writes are refused.
 */
package com.valvifen.android.lap.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.TopicProviderMetaData.TopicTableMetaData;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.util.HashMap;

/**
 * Read-only provider over the topics table in the content database of the active bundle: single
 * topics by file name, the bookmarked topics and the search suggestions.
 */
public class TopicProvider extends ContentProvider {
    private static final String LOG_TAG = "TopicProvider";

    /**
     * Match codes for mUriMatcher; both search paths share one code.
     */
    private static final int ALL_TOPICS_URI_INDICATOR = 0;
    private static final int BOOKMARKED_TOPICS_URI_INDICATOR = 1;
    private static final int SINGLE_TOPIC_URI_INDICATOR = 2;
    private static final int SEARCH_URI_INDICATOR = 3;

    private UriMatcher mUriMatcher;

    /**
     * Projection map used to select columns from the topics table
     */
    public static HashMap<String, String> sProjectionMap;

    static {
        // Each column maps to itself, so names stay as they are and only these six columns can be
        // requested.
        sProjectionMap = new HashMap<>();
        sProjectionMap.put(TopicTableMetaData._ID, TopicTableMetaData._ID);
        sProjectionMap.put(TopicTableMetaData.COLUMN_TITLE, TopicTableMetaData.COLUMN_TITLE);
        sProjectionMap.put(TopicTableMetaData.COLUMN_FILENAME, TopicTableMetaData.COLUMN_FILENAME);
        sProjectionMap.put(TopicTableMetaData.COLUMN_TYPE, TopicTableMetaData.COLUMN_TYPE);
        sProjectionMap.put(TopicTableMetaData.COLUMN_HIDES_TOP_TOOLBAR, TopicTableMetaData.COLUMN_HIDES_TOP_TOOLBAR);
        sProjectionMap.put(TopicTableMetaData.COLUMN_HIDES_BOTTOM_TOOLBAR, TopicTableMetaData.COLUMN_HIDES_BOTTOM_TOOLBAR);
    }

    @Override
    public String getType(Uri uri) {
        // URIs that match no pattern throw IllegalArgumentException here.
        switch (mUriMatcher.match(uri)) {
            case SINGLE_TOPIC_URI_INDICATOR:
                return TopicTableMetaData.CONTENT_ITEM_TYPE;
            case ALL_TOPICS_URI_INDICATOR:
            case BOOKMARKED_TOPICS_URI_INDICATOR:
            case SEARCH_URI_INDICATOR:
                return TopicTableMetaData.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Found at run time from the package's provider entries, so the patterns follow whichever
        // declared authority ends in TopicProvider.
        String authority = TopicTableMetaData.getAuthority(getContext());
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, TopicTableMetaData.TABLE_NAME, ALL_TOPICS_URI_INDICATOR);
        mUriMatcher.addURI(authority, TopicTableMetaData.TABLE_NAME + "/" + TopicTableMetaData.PATH_BOOKMARKED,
                BOOKMARKED_TOPICS_URI_INDICATOR);
        mUriMatcher.addURI(authority, TopicTableMetaData.TABLE_NAME + "/*", SINGLE_TOPIC_URI_INDICATOR);
        mUriMatcher.addURI(authority, TopicTableMetaData.PATH_SEARCH, SEARCH_URI_INDICATOR);
        // Matches both "search_suggest_query" and "search_suggest_query/abc".
        mUriMatcher.addURI(authority, TopicTableMetaData.PATH_SEARCH + "/*", SEARCH_URI_INDICATOR);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        LapBundle activeLapBundle = BundleProvider.getActiveLapBundle(getContext());
        // Callers get a null cursor when no bundle is active or it names no database.
        if (activeLapBundle == null || TextUtils.isEmpty(activeLapBundle.getContentDbName())) {
            Log.e(LOG_TAG, "Unable to query topics table. Active bundle not found.");
            return null;
        }

        ContentDatabaseHelper openHelper = new ContentDatabaseHelper(getContext(), activeLapBundle.getContentDbName());
        SQLiteDatabase db = openHelper.getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TopicTableMetaData.TABLE_NAME);
        qb.setProjectionMap(sProjectionMap);

        // An empty or null sortOrder falls back to "title ASC".
        String orderBy = TextUtils.isEmpty(sortOrder) ? TopicTableMetaData.DEFAULT_SORT_ORDER : sortOrder;

        switch (mUriMatcher.match(uri)) {
            case SINGLE_TOPIC_URI_INDICATOR:
                // Replaces any caller selection; "topics/intro.html" becomes filename=? with
                // ["intro.html"].
                selection = TopicTableMetaData.COLUMN_FILENAME + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;

            // A selection "?,?" becomes filename IN (?,?), and the caller's args fill it
            // unchanged.
            case BOOKMARKED_TOPICS_URI_INDICATOR:
                // The caller passes only the placeholders of the bookmarked topics' file names;
                // without bookmarks no topic is bookmarked.
                selection = TopicTableMetaData.COLUMN_FILENAME + " IN (" + (selection == null ? "" : selection) + ")";
                break;

            case SEARCH_URI_INDICATOR:
                // For ".../search_suggest_query/abc" there are two segments, so the query is "abc"
                // and the clause is title LIKE "%abc%"; the bare path has one segment and an empty
                // query.
                String query = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : "";
                // An empty query clears the results.
                selection = TextUtils.isEmpty(query) ? "0" : TopicTableMetaData.COLUMN_TITLE + " LIKE ?";
                selectionArgs = TextUtils.isEmpty(query) ? null : new String[]{"%" + query + "%"};
                break;

            // The whole-table URI and unmatched URIs keep the caller's selection and args as
            // given.
            default:
                break;
        }

        return qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // The provider is read-only, so any write throws.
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
