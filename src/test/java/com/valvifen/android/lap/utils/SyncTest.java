/*
 * Checks that opening the manual merges bookmarks and notes both ways with the sample server. The
 * post helper acts as another device, sending sync requests with the token the app stored. The
 * rows helper reads the local provider tables into strings that can be compared as sets. The test
 * seeds one remote and one local bookmark and note on different topics, opens
 * ManualViewerActivity, and waits until both sides hold both entries.
 */
package com.valvifen.android.lap.utils;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.galrebex.manual.activity.StandIns;
import com.valvifen.android.lap.activity.ManualViewerActivity;
import com.valvifen.android.lap.provider.BookmarkProviderMetaData.BookmarkTableMetaData;
import com.valvifen.android.lap.provider.NoteProviderMetaData.NoteTableMetaData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * Sends the body as UTF-8 with the token header and returns the response body as text. A
     * failing HTTP status makes getInputStream throw, which fails the test.
     */
    private static String post(String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18765" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("token", token);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The topics of the rows at the uri, with their texts where they have one.
     */
    private Set<String> rows(Uri uri, String column) {
        Set<String> rows = new HashSet<>();
        try (Cursor cursor = standIns.app.getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor yields an empty set instead of failing.
            while (cursor != null && cursor.moveToNext()) {
                // With no column, each row gives its topic_id. Otherwise it gives filename and the
                // column value joined by a colon, for example safety:Belts.
                rows.add(column == null ? cursor.getString(cursor.getColumnIndex("topic_id"))
                        : cursor.getString(cursor.getColumnIndex("filename")) + ":" + cursor.getString(cursor.getColumnIndex(column)));
            }
        }
        return rows;
    }

    @Test
    public void openingTheManualSyncsBookmarksAndNotesWithTheServer() throws Exception {
        standIns.install(StandIns.configuration("aster-en"), true);
        // The token the app stores on start
        String token = PreferenceManager.getDefaultSharedPreferences(standIns.app).getString("lap_token", null);
        // What another device synced
        post("/api/syncBookmarks", token, "[{\"topicId\":\"driving\",\"modifiedTime\":\"1000\",\"isDeleted\":false}]");
        post("/api/syncNotes", token, "[{\"topicId\":\"driving\",\"modifiedTime\":\"1000\",\"isDeleted\":false,\"note\":\"Tyres\"}]");
        // What this one has
        ContentValues bookmark = new ContentValues();
        bookmark.put("topic_id", "safety");
        bookmark.put("timestamp", 2000L);
        standIns.app.getContentResolver().insert(BookmarkTableMetaData.getContentUri(standIns.app), bookmark);
        new NoteUtils(standIns.app).addNote("safety", "Belts", 2000L, false, false);

        StandIns.screen(ManualViewerActivity.class, new Intent());

        Uri bookmarks = BookmarkTableMetaData.getContentUri(standIns.app);
        Uri notes = NoteTableMetaData.getContentUri(standIns.app);
        // The condition is polled, since the sync completes some time after the screen opens.
        assertTrue(standIns.until(() -> rows(bookmarks, null).equals(Set.of("safety", "driving"))
                && rows(notes, "text").equals(Set.of("safety:Belts", "driving:Tyres"))));
        // An empty upload returns the server's list, which must now hold the bookmark and note
        // this device added.
        assertTrue(post("/api/syncBookmarks", token, "[]").contains("\"safety\""));
        assertTrue(post("/api/syncNotes", token, "[]").contains("\"Belts\""));
    }
}
