/*
 * Stores one note per topic through the app's notes content provider and, when the sync setting
 * allows, mirrors the whole notes table with a remote API. Local writes go to a topic-scoped
 * provider URI, and removals only mark a row deleted and restamp its time, so the deletion can
 * still be sent. A sync runs as a chain: an async query of all notes, a JSON POST carrying a token
 * header, then on a status 200 reply an async delete of every local row, followed by a bulk insert
 * of the server's list. Feature flags come from SettingUtils, and the API base URL and token come
 * from default shared preferences.
 */
package com.valvifen.android.lap.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONArrayBody;
import com.valvifen.android.lap.database.LapAsyncQueryHandler;
import com.valvifen.android.lap.database.UserDataDatabaseHelper;
import com.valvifen.android.lap.provider.NoteProviderMetaData.NoteTableMetaData;

import io.requery.android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance builds its own UserDataDatabaseHelper and SettingUtils in the constructor, so the
 * active bundle's settings database is chosen once, when the instance is created.
 */
public class NoteUtils {

    private static final String LOG_TAG = "NoteUtils";

    private static final String SYNC_NOTES_ENDPOINT = "syncNotes";

    /**
     * Tokens passed to the async handler; every call creates a fresh anonymous handler that
     * overrides one callback and ignores the token value.
     */
    private static final int TOKEN_QUERY_ALL_NOTES = 1;
    private static final int TOKEN_DELETE_ALL_NOTES = 2;
    private static final int TOKEN_BULK_INSERT_NOTES = 3;

    /**
     * Results of addNote: STATUS_UNKNOWN when nothing was written, STATUS_ADDED for a newly
     * inserted row, STATUS_SAVED for an updated row or a removal.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_ADDED = 1;
    public static final int STATUS_SAVED = 2;

    private Context mContext;
    private UserDataDatabaseHelper mUserDataDbHelper;
    private SettingUtils mSettingUtils;

    public NoteUtils(Context context) {
        mContext = context;
        mUserDataDbHelper = new UserDataDatabaseHelper(mContext);
        mSettingUtils = new SettingUtils(context);
    }

    /**
     * Counts rows straight from the "notes" table rather than through the provider, and only rows
     * with is_deleted=0, so a removed note reads as absent; a null or empty id returns false
     * without opening the database.
     */
    public boolean pageHasNote(String topicId) {
        if (TextUtils.isEmpty(topicId)) {
            return false;
        }
        SQLiteDatabase db = mUserDataDbHelper.getReadableDatabase();
        long noteCount = db.queryNumEntries("notes", "topic_id=? AND is_deleted=0", new String[]{topicId});
        db.close();
        return noteCount > 0;
    }

    /**
     * Tries an update first and inserts only when no row matched; for example, a first note for a
     * topic updates 0 rows, and an insert URI ending in "5" parses to 5, giving STATUS_ADDED. An
     * empty note for a topic with no live note still takes this path and stores empty text.
     */
    public int addNote(String topicId, String note, long timestamp, boolean deleted, boolean syncWithApi) {
        int result = STATUS_UNKNOWN;

        // An empty note for a topic that already has one removes the existing note instead
        if (note.length() != 0 || pageHasNote(topicId) == false) {
            Uri noteUri = NoteTableMetaData.getContentUri(mContext);
            // The topic id is appended as an already-encoded path segment, so the provider
            // receives it exactly as given.
            noteUri = noteUri.buildUpon().appendEncodedPath(topicId).build();

            ContentResolver cr = mContext.getContentResolver();

            ContentValues values = new ContentValues();
            values.put("topic_id", topicId);
            values.put("text", note);
            values.put("timestamp", timestamp);
            values.put("is_deleted", deleted);

            int rowsUpdated = cr.update(noteUri, values, null, null);

            if (rowsUpdated == 0) {
                Uri uri = cr.insert(noteUri, values);
                String lastPathSegment = uri.getLastPathSegment();
                // The new row id is read from the last path segment of the returned URI; a
                // non-numeric segment makes parseInt throw.
                int noteId = Integer.parseInt(lastPathSegment);

                if (noteId > 0) {
                    result = STATUS_ADDED;
                }
            } else {
                result = STATUS_SAVED;
            }

            // Sync starts only when the caller asks for it, a row was actually written, and the
            // feature_sync_notes setting is exactly "YES".
            if (syncWithApi && (result != STATUS_UNKNOWN) && mSettingUtils.isSyncNotesEnabled()) {
                syncNotesAsync();
            }
        } else {
            removeNote(topicId);

            // Removing the existing note counts as saved
            result = STATUS_SAVED;
        }

        return result;
    }

    /**
     * Marks the note deleted instead of removing the row, and stamps the current time so the next
     * sync sends the deletion with a newer modified time; returns true when at least one row
     * changed.
     */
    public boolean removeNote(String topicId) {
        Uri noteUri = NoteTableMetaData.getContentUri(mContext);
        noteUri = noteUri.buildUpon().appendEncodedPath(topicId).build();

        ContentResolver cr = mContext.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("is_deleted", 1);
        values.put("timestamp", System.currentTimeMillis());

        int rowsUpdated = cr.update(noteUri, values, null, null);

        // Sync starts only when a row changed and the setting equals "YES".
        String syncNotes = mSettingUtils.getSetting("feature_sync_notes");
        if ((rowsUpdated > 0) && syncNotes.equals("YES")) {
            syncNotesAsync();
        }

        return rowsUpdated > 0;
    }

    /**
     * Returns null for a null or empty id, when no live note exists, or when the query throws (the
     * exception is logged at debug level).
     */
    public String getNote(String topicId) {
        String note = null;
        if (topicId == null || topicId.length() == 0) {
            return null;
        }
        Uri noteUri = NoteTableMetaData.getContentUri(mContext);
        noteUri = noteUri.buildUpon().appendEncodedPath(topicId).build();

        ContentResolver resolver = mContext.getContentResolver();
        Cursor noteCursor = null;
        try {
            // Reads column INDEX_TEXT as the note text; this relies on the provider's column order rather
            // than a column name.
            noteCursor = resolver.query(noteUri, null, "is_deleted=0", null, null);
            if (noteCursor != null && noteCursor.moveToFirst()) {
            	note = noteCursor.getString(NoteTableMetaData.INDEX_TEXT);
            }
        } catch(Exception e) {
            Log.d(LOG_TAG, Log.getStackTraceString(e));
        } finally {
            if (noteCursor != null) {
                noteCursor.close();
            }
        }

        return note;
    }
    
    /**
     * Runs the query off the calling thread; onQueryComplete passes a non-null cursor to
     * syncNotesFromCursor, which takes ownership and closes it, while a null cursor ends the sync
     * silently.
     */
    public void syncNotesAsync() {
        Uri noteUri = NoteTableMetaData.getContentUri(mContext);

        ContentResolver resolver = mContext.getContentResolver();
        LapAsyncQueryHandler noteQueryHandler = new LapAsyncQueryHandler(resolver) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if (cursor != null) {
                    syncNotesFromCursor(cursor);
                }
            }
        };
        noteQueryHandler.startQuery(TOKEN_QUERY_ALL_NOTES, null, noteUri, null, null, null, null);
    }

    /**
     * Sends all local notes in one request and, on a reply, replaces the local table with the
     * server's copy. Column indexes INDEX_TOPIC_ID, INDEX_TEXT, INDEX_IS_DELETED and INDEX_TIMESTAMP are taken as topic id, text, deleted flag and
     * timestamp.
     */
    private void syncNotesFromCursor(Cursor cursor) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String baseUrl = sharedPreferences.getString("lap_base_url", null);
        String token = sharedPreferences.getString("lap_token", null);

        // Both values come from default shared preferences; without them no request is made and
        // the cursor is closed.
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(token)) {
            Log.e(LOG_TAG, "Base url or token empty. Unable to sync notes");
            cursor.close();
            return;
        }

        // The endpoint is joined to the base URL with no separator, so a base that ends in a slash
        // yields the base followed by syncNotes.
        String strUrl = String.format("%s%s", baseUrl, SYNC_NOTES_ENDPOINT);

        JSONArray jNotes = new JSONArray();

        try {
            JSONObject jNote;
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped
            // and an empty array is posted.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                jNote = new JSONObject();
                jNote.put("topicId", cursor.getString(NoteTableMetaData.INDEX_TOPIC_ID));
                // modifiedTime is sent as a decimal string and isDeleted as a boolean;
                // addNotesAsync reads the server's reply back in the same shapes.
                jNote.put("modifiedTime", Long.toString(cursor.getLong(NoteTableMetaData.INDEX_TIMESTAMP)));
                jNote.put("isDeleted", (cursor.getInt(NoteTableMetaData.INDEX_IS_DELETED) == 1));
                jNote.put("note", cursor.getString(NoteTableMetaData.INDEX_TEXT));
                jNotes.put(jNote);
                cursor.moveToNext();
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to populate API parameters");
            // The return happens before any request is made, and the finally block still closes
            // the cursor.
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        AsyncHttpPost post = new AsyncHttpPost(strUrl);
        post.addHeader("token", token);
        JSONArrayBody boundary = new JSONArrayBody(jNotes);
        post.setBody(boundary);

        // Network errors are only logged; a null result is ignored, which leaves local notes
        // unchanged.
        client.executeJSONObject(post, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                if (e != null) {
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                } else if (result != null) {
                    insertNotesFromApi(result);
                }
            }
        });
    }

    /**
     * Expects a reply shaped as meta.status plus response.notes; any status other than 200 leaves
     * the local table untouched, and missing keys throw JSONException, which is logged.
     */
    private void insertNotesFromApi(JSONObject noteObject) {
        try {
            JSONObject meta = noteObject.getJSONObject("meta");
            int statusCode = meta.getInt("status");
            if (statusCode == 200) {
                JSONObject response = noteObject.getJSONObject("response");
                final JSONArray notes = response.getJSONArray("notes");

                // Delete all existing notes and insert what we receive from the API
                Uri noteUri = NoteTableMetaData.getContentUri(mContext);

                ContentResolver resolver = mContext.getContentResolver();
                LapAsyncQueryHandler noteQueryHandler = new LapAsyncQueryHandler(resolver) {
                    @Override
                    protected void onDeleteComplete(int token, Object cookie, int result) {
                        addNotesAsync(notes);
                    }
                };

                // A null selection deletes every row; the insert starts only from
                // onDeleteComplete, so the pending delete cannot remove the rows that arrive from
                // the server.
                noteQueryHandler.startDelete(TOKEN_DELETE_ALL_NOTES, null, noteUri, null, null);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Builds one ContentValues per server note, in the same order; modifiedTime must hold a
     * decimal string. A JSONException on any element skips the whole insert, leaving the table as
     * the delete left it.
     */
    private void addNotesAsync(JSONArray notes) {
        try {
            ContentValues[] values = new ContentValues[notes.length()];
            for (int i = 0; i < notes.length(); i++) {
                JSONObject iNote = notes.getJSONObject(i);

                String topicId = iNote.getString("topicId");
                long modified = Long.parseLong(iNote.getString("modifiedTime"));
                boolean deleted = iNote.getBoolean("isDeleted");
                String text = iNote.getString("note");

                ContentValues value = new ContentValues();
                value.put("topic_id", topicId);
                value.put("text", text);
                value.put("is_deleted", deleted);
                value.put("timestamp", modified);
                values[i] = value;
            }

            Uri noteUri = NoteTableMetaData.getContentUri(mContext);
            ContentResolver resolver = mContext.getContentResolver();
            new LapAsyncQueryHandler(resolver) {
                @Override
                protected void onBulkInsertComplete(int token, Object cookie, int result) {
                }
            }.startBulkInsert(TOKEN_BULK_INSERT_NOTES, null, noteUri, values);
        } catch (JSONException e) {
        	Log.d(LOG_TAG, "Unable to add bookmarks");
		}
    }

    public interface NotesAsyncQueryListener {
        void onNotesQueryComplete(Cursor cursor);
    }
}
