/*
 * Keeps bookmarks, keyed by a topic's base file path, in a user-data table through a content
 * provider and optionally mirrors them to a server. Adding and removing send an analytics
 * broadcast, then write through async query handlers. Removal is a soft delete: it sets is_deleted
 * and a new timestamp. On success the context is notified if it implements the listener, and, when
 * sync is enabled, a sync starts. A sync queries all rows, posts them as JSON, and on a 200 reply
 * deletes every local row before bulk-inserting the server's list. Each step runs in the previous
 * one's completion callback.
 */
package com.valvifen.android.lap.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONArrayBody;
import com.valvifen.android.lap.database.LapAsyncQueryHandler;
import com.valvifen.android.lap.database.UserDataDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BookmarkProviderMetaData;
import com.valvifen.android.lap.provider.BundleProvider;

import io.requery.android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkUtils {
    private static final String LOG_TAG = "BookmarkUtils";
    /**
     * Tokens tag each async operation; every handler here is created for a single operation, so
     * the callbacks do not check them.
     */
    private static final int TOKEN_QUERY_ALL_BOOKMARKS = 1;
    private static final int TOKEN_DELETE_ALL_BOOKMARKS = 2;
    private static final int TOKEN_UPDATE_BOOKMARK = 3;
    private static final int TOKEN_INSERT_BOOKMARK = 4;
    private static final int TOKEN_DELETE_BOOKMARK = 5;
    private static final int TOKEN_BULK_INSERT_BOOKMARKS = 6;
    private static final String SYNC_BOOKMARKS_ENDPOINT = "syncBookmarks";
    private Context mContext;
    private UserDataDatabaseHelper mUserDataDbHelper;
    private SettingUtils mSettingUtils;
    /**
     * Null when the context does not implement the listener; every callback checks for null before
     * notifying.
     */
    private BookmarksDatabaseListener mBookmarksListener;

    public BookmarkUtils(Context context) {
        this.mContext = context;
        this.mUserDataDbHelper = new UserDataDatabaseHelper(context);
        this.mSettingUtils = new SettingUtils(context);
        try {
            // A context that does not implement the interface leaves the listener null instead of
            // failing construction.
            this.mBookmarksListener = (BookmarksDatabaseListener)context;
        } catch (ClassCastException ex) {}
    }


    /**
     * Counts rows for the topic that are not soft-deleted, so a removed bookmark reads as not
     * bookmarked. An empty or null path returns false without opening the database.
     */
    public boolean isPageBookmarked(String baseFilePath) {
        if (TextUtils.isEmpty(baseFilePath)) return false;
        SQLiteDatabase db = mUserDataDbHelper.getReadableDatabase();
        long numRows = db.queryNumEntries("bookmarks",
                "topic_id=? AND is_deleted=0",
                new String[] {baseFilePath});
        db.close();
        return (numRows > 0);
    }

    public interface BookmarksDatabaseListener {
        void onBookmarkToggleComplete(boolean bookmarked);
    }

    /**
     * Works as an upsert. It first updates the row addressed by the path URI and inserts only if
     * no row was updated. The same values serve both steps, so an existing soft-deleted row is
     * restored rather than duplicated.
     */
    public void addBookmarkAsync(String baseFilePath, long lastModifiedTime,
                                 boolean serverData, final String bookmarkTitle) {
        LapBundle lapBundle = BundleProvider.getActiveLapBundle(mContext);
        Intent faIntent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
        faIntent.putExtra("event_name", "bookmark_add");
        Bundle faBundle = new Bundle();
        faBundle.putString("topic_title", bookmarkTitle);
        faIntent.putExtra("key_bundle", faBundle);
        faIntent.putExtra("com.valvifen.android.product_info",
                lapBundle.getProductInformation());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(faIntent);
        // Read once here and captured by the callbacks, so a setting change during the async write
        // does not affect this call.
        boolean syncBookmarks = mSettingUtils.isSyncBookmarksEnabled();
        Uri uri = BookmarkProviderMetaData.BookmarkTableMetaData.getContentUri(mContext);
        Uri.Builder uriBuilder = uri.buildUpon();
        // The path is appended already encoded, so its slashes become further URI segments rather
        // than being escaped.
        uriBuilder.appendEncodedPath(baseFilePath);
        final Uri firstInsertedRow = uriBuilder.build();

        ContentValues values = new ContentValues();
        values.put("topic_id", baseFilePath);
        values.put("timestamp", lastModifiedTime);
        // is_deleted is set to 1 when serverData is true and 0 otherwise.
        values.put("is_deleted", (serverData) ? 1 : 0);
        ContentResolver contentResolver = mContext.getContentResolver();

        final LapAsyncQueryHandler insertBookmarkQuery =
            new LapAsyncQueryHandler(contentResolver) {
                @Override
                protected void onInsertComplete(int token, Object cookie, Uri uri) {
                    try {
                        // The inserted row's id is taken from the last segment of the returned
                        // URI. A non-numeric segment is logged, and neither the listener nor a
                        // sync is triggered.
                        int id = Integer.parseInt(uri.getLastPathSegment());

                        if (mBookmarksListener != null && id > 0) {
                            mBookmarksListener.onBookmarkToggleComplete(true);
                        }
                        if (id > 0 && syncBookmarks) {
                            syncBookmarksAsync();
                        }
                    } catch(NumberFormatException ex) {
                        Log.d(LOG_TAG, Log.getStackTraceString(ex));
                    }
                }
            };

        LapAsyncQueryHandler queryHandler = new LapAsyncQueryHandler(contentResolver) {
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                // 0 rows updated means no row exists for this topic yet, so control passes to the
                // insert handler.
                if (result == 0) {
                    insertBookmarkQuery.startInsert(TOKEN_INSERT_BOOKMARK,
                            null, firstInsertedRow, values);
                } else {
                    if (mBookmarksListener != null) {
                        mBookmarksListener.onBookmarkToggleComplete(true);
                    }
                    if (syncBookmarks) {
                        syncBookmarksAsync();
                    }
                }
            }
        };

        queryHandler.startUpdate(TOKEN_UPDATE_BOOKMARK, null, firstInsertedRow, values,
                null, null);
    }

    /**
     * Marks the row deleted rather than removing it, so the deletion and its timestamp can still
     * be sent in the next sync.
     */
    public void removeBookmarkAsync(String baseFilePath, final String bookmarkTitle) {
        LapBundle lapBundle = BundleProvider.getActiveLapBundle(mContext);
        Intent faIntent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
        faIntent.putExtra("event_name", "bookmark_delete");
        Bundle faBundle = new Bundle();
        faBundle.putString("topic_title", bookmarkTitle);
        faIntent.putExtra("key_bundle", faBundle);
        faIntent.putExtra("com.valvifen.android.product_info",
                lapBundle.getProductInformation());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(faIntent);
        boolean syncBookmarks = mSettingUtils.isSyncBookmarksEnabled();
        Uri uri = BookmarkProviderMetaData.BookmarkTableMetaData.getContentUri(mContext);
        Uri.Builder uriBuilder = uri.buildUpon();
        uriBuilder.appendEncodedPath(baseFilePath);
        Uri firstUpdatedRow = uriBuilder.build();

        ContentValues values = new ContentValues();
        values.put("is_deleted", 1);
        values.put("timestamp", System.currentTimeMillis());
        ContentResolver contentResolver = mContext.getContentResolver();

        LapAsyncQueryHandler queryHandler = new LapAsyncQueryHandler(contentResolver) {
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                // Notifies and syncs only when exactly one row was updated; an unknown path
                // updates 0 rows and nothing further happens.
                if (result == 1) {
                    if (mBookmarksListener != null) {
                        mBookmarksListener.onBookmarkToggleComplete(false);
                    }
                    if (syncBookmarks) {
                        syncBookmarksAsync();
                    }
                }
            }
        };
        queryHandler.startUpdate(TOKEN_DELETE_BOOKMARK, null, firstUpdatedRow,
                values, null, null);
    }

    /**
     * Queries every row, with no selection, so soft-deleted bookmarks are included in what is
     * sent. A null cursor ends the sync silently.
     */
    public void syncBookmarksAsync() {
        Uri uri = BookmarkProviderMetaData.BookmarkTableMetaData.getContentUri(mContext);
        ContentResolver contentResolver = mContext.getContentResolver();
        LapAsyncQueryHandler queryHandler = new LapAsyncQueryHandler(contentResolver) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if (cursor != null) {
                    syncBookmarksFromCursor(cursor);
                }
            }
        };
        queryHandler.startQuery(TOKEN_QUERY_ALL_BOOKMARKS, null, uri, null,
                null, null, null);
    }

    /**
     * Sends every row, deleted ones included, as a JSON array. The server's reply then replaces
     * the local table. Without a stored base URL or token, the method logs, closes the cursor
     * and returns.
     */
    private void syncBookmarksFromCursor(Cursor cursor) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        String baseUrl = sharedPreferences.
                getString("lap_base_url", null);
        String token = sharedPreferences.
                getString("lap_token", null);

        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(token)) {
            Log.e(LOG_TAG, "Base url or token empty. Unable to sync bookmarks");
            cursor.close();
            return;
        }

        // The endpoint is joined by plain concatenation, so the stored base URL must end with a
        // separator; for example, ".../api/" gives ".../api/syncBookmarks".
        String apiUrl = String.format("%s%s", baseUrl, SYNC_BOOKMARKS_ENDPOINT);
        JSONArray bookmarks = new JSONArray();

        try {
                // Starting at the first row and stopping at isAfterLast also handles an empty
                // cursor, which sends an empty array.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    JSONObject bookmark = new JSONObject();
                    bookmark.put("topicId",
                            cursor.getString(cursor.getColumnIndex("topic_id")));
                    // The timestamp is sent as a decimal string, and addBookmarksAsync parses it
                    // back with Long.parseLong.
                    bookmark.put("modifiedTime",
                            Long.toString(cursor.getLong(cursor.getColumnIndex("timestamp"))));
                    bookmark.put("isDeleted",
                            cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1);
                    bookmarks.put(bookmark);
                    cursor.moveToNext();
                }

        } catch (JSONException ex) {
            Log.e(LOG_TAG, "Unable to populate API parameters");
            // The finally block below still closes the cursor before this return, and no request
            // is sent.
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        AsyncHttpPost post = new AsyncHttpPost(apiUrl);
        // The stored token goes in a "token" header rather than in the body.
        post.addHeader("token", token);
        JSONArrayBody body = new JSONArrayBody(bookmarks);
        post.setBody(body);
        client.executeJSONObject(post, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source,
                                    JSONObject result) {
                if (e != null) {
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                } else if (result != null) {
                    insertBookmarksFromApi(result);
                }
            }
        });
    }

    /**
     * Expects a reply shaped like {"meta":{"status":200},"response":{"bookmarks":[...]}}. Any
     * other status leaves the local table untouched, and a missing key is logged through the
     * JSONException branch.
     */
    private void insertBookmarksFromApi(JSONObject apiResponse) {
        try {
            JSONObject meta = apiResponse.getJSONObject("meta");
            int statusCode = meta.getInt("status");
            if (statusCode == 200) {
                final JSONObject response = apiResponse.getJSONObject("response");
                final JSONArray bookmarks = response.getJSONArray("bookmarks");

                Uri uri = BookmarkProviderMetaData.BookmarkTableMetaData.getContentUri(mContext);
                ContentResolver contentResolver = mContext.getContentResolver();
                LapAsyncQueryHandler queryHandler = new LapAsyncQueryHandler(contentResolver) {
                    @Override
                    protected void onDeleteComplete(int token, Object cookie, int result) {
                        // Re-inserting only after the delete completes keeps the delete from
                        // wiping the server's rows. Replacing the whole table this way makes the
                        // server's list the new local state.
                        addBookmarksAsync(bookmarks);
                    }
                };

                queryHandler.startDelete(TOKEN_DELETE_ALL_BOOKMARKS, null, uri, null, null);

            }
        } catch (JSONException ex) {
            Log.e(LOG_TAG, Log.getStackTraceString(ex));
        } catch (NumberFormatException ex) {
            Log.e(LOG_TAG, Log.getStackTraceString(ex));
        }
    }

    private void addBookmarksAsync(JSONArray bookmarks) {
        try {
            // Rows are converted in array order, and a JSONException on any element skips the
            // whole bulk insert.
            ContentValues[] values = new ContentValues[bookmarks.length()];
            for (int i = 0; i < bookmarks.length(); i++) {
                JSONObject bookmark = bookmarks.getJSONObject(i);
                String topicId = bookmark.getString("topicId");
                long timestamp = Long.parseLong(bookmark.getString("modifiedTime"));
                // The server's boolean is turned back into the 0 or 1 that the is_deleted column
                // and the isPageBookmarked query use.
                int isDeleted = bookmark.getBoolean("isDeleted") ? 1 : 0;
                ContentValues contentValues = new ContentValues();
                contentValues.put("topic_id", topicId);
                contentValues.put("timestamp", timestamp);
                contentValues.put("is_deleted", isDeleted);
                values[i] = contentValues;
            }
            Uri uri = BookmarkProviderMetaData.BookmarkTableMetaData.getContentUri(mContext);
            ContentResolver contentResolver = mContext.getContentResolver();
            LapAsyncQueryHandler queryHandler = new LapAsyncQueryHandler(contentResolver) {
                @Override
                protected void onBulkInsertComplete(int token, Object cookie, int result) {

                }
            };
            queryHandler.startBulkInsert(TOKEN_BULK_INSERT_BOOKMARKS, null, uri, values);
        } catch (JSONException ex) {
            Log.d(LOG_TAG, "Unable to add bookmarks");
        }
    }
}
