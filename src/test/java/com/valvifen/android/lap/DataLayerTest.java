/*
 * Checks the app's data layer against a small content database built from SQL before each test.
 * installBundle writes the tables into a bundle's db folder, imports them through
 * BundleContentDatabaseHelper under the name "sample.sqlite", and stores the bundle row as active.
 * Each test then reads or changes that content through the ContentResolver and the utility
 * classes, and checks rows, their order and their counts. Bookmark writes are asynchronous, so
 * drainWorker sits between each such call and its check.
 */
package com.valvifen.android.lap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.valvifen.android.lap.helper.BundleContentDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BookmarkProviderMetaData.BookmarkTableMetaData;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.provider.BundleProviderMetaData.BundleTableMetaData;
import com.valvifen.android.lap.provider.FilesProviderMetaData.FilesTableMetaData;
import com.valvifen.android.lap.provider.MenuProviderMetaData.MenuTableMetaData;
import com.valvifen.android.lap.provider.NoteProviderMetaData.NoteTableMetaData;
import com.valvifen.android.lap.provider.TopicProviderMetaData.TopicTableMetaData;
import com.valvifen.android.lap.utils.BookmarkUtils;
import com.valvifen.android.lap.utils.NoteUtils;
import com.valvifen.android.lap.utils.SettingUtils;
import com.valvifen.android.lap.utils.StringUtils;
import com.valvifen.android.lap.utils.TOCUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Each test relies on a fresh file system: installBundle asserts that mkdirs creates the bundle
 * folder, which fails if the folder already exists.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private static final String[] CONTENT = {
            "CREATE TABLE settings (_id INTEGER PRIMARY KEY, key TEXT, value TEXT)",
            "INSERT INTO settings (key, value) VALUES ('feature_sync_bookmarks', 'NO'), ('feature_sync_notes', 'NO'), ('feature_toc', 'YES')",
            "CREATE TABLE strings (_id INTEGER PRIMARY KEY, key TEXT, value TEXT)",
            "INSERT INTO strings (key, value) VALUES ('menu_title', 'Contents')",
            "CREATE TABLE topics (_id INTEGER PRIMARY KEY, title TEXT, filename TEXT, type TEXT, hides_top_toolbar INTEGER, hides_bottom_toolbar INTEGER)",
            "INSERT INTO topics VALUES (1, 'Brakes', 'brakes', 'info', 0, 0), (2, 'Wipers', 'wipers', 'info', 0, 1), (3, 'Brake fluid', 'fluid', 'warning', 0, 0)",
            "CREATE TABLE menu (_id INTEGER PRIMARY KEY, title TEXT, icon TEXT, action TEXT, value TEXT, parent INTEGER)",
            "INSERT INTO menu VALUES (1, 'Driving', NULL, NULL, NULL, NULL), (2, 'Brakes', NULL, 'topic', 'brakes', 1), (3, '', NULL, NULL, NULL, NULL), (4, 'Manual', NULL, 'file', 'pdf', 3)",
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, key TEXT, uri TEXT, path TEXT, type TEXT, title TEXT)",
            "INSERT INTO files VALUES (1, 'pdf', 'http://127.0.0.1/m.pdf', 'files/m.pdf', 'application/pdf', 'Manual')",
            "CREATE TABLE toc (_id INTEGER PRIMARY KEY, topic_id INTEGER, title TEXT, value TEXT)",
            "INSERT INTO toc (topic_id, title, value) VALUES (1, 'Checks', '#checks'), (1, 'Pads', '#pads')",
            "PRAGMA user_version = 7"
    };

    /**
     * Both fields are set afresh by installBundle before every test.
     */
    private Context context;
    private ContentResolver resolver;

    @Before
    public void installBundle() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // Clears BundleProvider's cached active bundle first, so that getActiveLapBundle in this
        // test resolves the bundle persisted at the end of the setup.
        BundleProvider.clearActiveBundleCache();

        // The bundle's installation path holds a db subfolder with content.sqlite;
        // setInstallationPath below hands this folder to the importer.
        File bundleDir = new File(context.getFilesDir(), "lap/bundles/sample");
        File dbDir = new File(bundleDir, "db");
        assertTrue(dbDir.mkdirs());
        SQLiteDatabase source = SQLiteDatabase.openOrCreateDatabase(new File(dbDir, "content.sqlite"), null);
        for (String sql : CONTENT) {
            source.execSQL(sql);
        }
        // The source file is closed so that all of its statements are on disk before the importer
        // reads it.
        source.close();

        // contentDbName "sample.sqlite" is the name later opened through getDatabasePath and
        // ContentDatabaseHelper; installation status 2 and the active flag are what
        // importedBundleIsActiveAndItsDatabaseIsCurrent reads back.
        LapBundle bundle = new LapBundle();
        bundle.setKey("sample");
        bundle.setFileId("sample.1");
        bundle.setContentDbName("sample.sqlite");
        bundle.setInstallationPath(bundleDir.getPath());
        bundle.setInstallationStatus(2);
        bundle.setIsActive(true);

        // The listener records every outcome. Asserting exactly [true] afterwards means one
        // success callback ran before initializeContentDatabase returned, and no failure callback
        // ran.
        final List<Boolean> imported = new ArrayList<>();
        BundleContentDatabaseHelper importer = new BundleContentDatabaseHelper(context);
        importer.setBundleUnzipListener(new BundleContentDatabaseHelper.BundleContentDatabaseListener() {
            @Override public void onInitContentDatabaseSuccess(LapBundle b) { imported.add(true); }
            @Override public void onInitContentDatabaseFailure(LapBundle b) { imported.add(false); }
        });
        importer.initializeContentDatabase(bundle);
        assertEquals(List.of(true), imported);
        // Blocking on the last emission waits for the bundle row to be written before any test
        // queries the provider.
        bundle.persistBundleToDatabase(context).toBlocking().last();
    }

    /**
     * Reads one named column from every remaining row, in cursor order, then closes the cursor. An
     * empty cursor gives an empty list, and a missing column throws.
     */
    private List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    /**
     * Ten rounds of a 20 ms sleep followed by idling the main looper: about 200 ms for the worker
     * thread to finish, with its main-thread reports run after each pause.
     */
    private static void drainWorker() throws Exception {
        // LapAsyncQueryHandler works on one background thread and reports on the main looper.
        for (int i = 0; i < 10; i++) {
            TimeUnit.MILLISECONDS.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void importedBundleIsActiveAndItsDatabaseIsCurrent() {
        // The imported database was written with user_version 7, and hasVersionMismatch is
        // expected to report no mismatch for it.
        LapBundle active = BundleProvider.getActiveLapBundle(context);
        assertEquals("sample", active.getKey());
        assertEquals(2, active.getInstallationStatus());
        assertFalse(new com.valvifen.android.lap.database.ContentDatabaseHelper(context, "sample.sqlite").hasVersionMismatch());
    }

    @Test
    public void bundleRowIsUpdatedAndDeletedByKeyOnly() {
        // A second bundle row gives the key-filtered update and delete below a row they must leave
        // alone.
        LapBundle other = new LapBundle();
        other.setKey("other");
        other.setFileId("other.1");
        other.persistBundleToDatabase(context).toBlocking().last();

        // Appending the key as a path segment narrows the bundle URI to the row with that key.
        Uri sampleUri = BundleTableMetaData.getContentUri(context).buildUpon().appendPath("sample").build();
        ContentValues values = new ContentValues();
        values.put("installation_status", 1);
        // The key filter and an empty caller selection: only the one row changes.
        assertEquals(1, resolver.update(sampleUri, values, "", null));
        // Both clauses must hold: the key row does not match the caller's selection.
        assertEquals(0, resolver.delete(sampleUri, "installation_status = ?", new String[]{"2"}));
        // The update set the sample row's status to 1, so this delete matches both the key and the
        // selection; afterwards only the "other" row is left.
        assertEquals(1, resolver.delete(sampleUri, "installation_status = ?", new String[]{"1"}));
        assertEquals(List.of("other"), column(resolver.query(BundleTableMetaData.getContentUri(context), null, null, null, null), "key"));
    }

    @Test
    public void providersServeTheActiveBundlesContent() {
        // With the seeded rows: Driving (1) comes first, then its child Brakes (2); root 3 has an
        // empty title and is not listed, but its child Manual (4) is.
        Uri nested = MenuTableMetaData.getContentUri(context).buildUpon().appendEncodedPath("nested").build();
        // Root rows with a title come before their children; an untitled root only groups.
        assertEquals(List.of("Driving", "Brakes", "Manual"), column(resolver.query(nested, null, null, null, null), "title"));

        // The file's key "pdf" as a path segment selects its single row.
        Uri file = FilesTableMetaData.getContentUri(context).buildUpon().appendEncodedPath("pdf").build();
        assertEquals(List.of("application/pdf"), column(resolver.query(file, null, null, null, null), "type"));

        // The topic is looked up by its filename segment "wipers", which gives row 2 with
        // hides_bottom_toolbar 1.
        Cursor topic = resolver.query(TopicTableMetaData.getContentUri(context).buildUpon().appendEncodedPath("wipers").build(), null, null, null, null);
        assertTrue(topic.moveToFirst());
        assertEquals("Wipers", topic.getString(topic.getColumnIndexOrThrow("title")));
        assertEquals(1, topic.getInt(topic.getColumnIndexOrThrow("hides_bottom_toolbar")));
        topic.close();

        // The expected order is ascending by title: "Brake fluid" sorts before "Brakes" because a
        // space sorts before "s".
        Uri search = new Uri.Builder().scheme("content").authority(TopicTableMetaData.getAuthority(context))
                .appendEncodedPath("search_suggest_query").appendEncodedPath("brake").build();
        assertEquals(List.of("Brake fluid", "Brakes"), column(resolver.query(search, null, null, null, null), "title"));
        // An empty search segment yields a cursor with no rows.
        Uri clear = new Uri.Builder().scheme("content").authority(TopicTableMetaData.getAuthority(context))
                .appendEncodedPath("search_suggest_query").appendEncodedPath("").build();
        assertEquals(0, resolver.query(clear, null, null, null, null).getCount());
    }

    @Test
    public void bookmarkedTopicsFollowTheBookmarks() throws Exception {
        // Callers of this URI put one "?" per bookmarked topic id into the selection argument.
        Uri bookmarked = TopicTableMetaData.getContentUri(context).buildUpon().appendEncodedPath("bookmarked").build();
        // No bookmarks: the caller sends no placeholders and no topic is listed.
        assertEquals(0, resolver.query(bookmarked, null, null, null, null).getCount());

        BookmarkUtils bookmarks = new BookmarkUtils(context);
        bookmarks.addBookmarkAsync("wipers", 10L, false, "Wipers");
        bookmarks.addBookmarkAsync("fluid", 11L, false, "Brake fluid");
        // Both asynchronous inserts must finish before isPageBookmarked and the not_deleted query
        // can see them.
        drainWorker();
        assertTrue(bookmarks.isPageBookmarked("wipers"));
        List<String> ids = column(resolver.query(BookmarkTableMetaData.getContentUri(context).buildUpon()
                .appendEncodedPath("not_deleted").build(), null, null, null, null), "topic_id");
        assertEquals(List.of("wipers", "fluid"), ids);
        // The selection "?,?" supplies one placeholder per id, with the ids as selection
        // arguments. The topic titles come back as "Brake fluid" before "Wipers".
        assertEquals(List.of("Brake fluid", "Wipers"),
                column(resolver.query(bookmarked, null, "?,?", ids.toArray(new String[0]), null), "title"));

        bookmarks.removeBookmarkAsync("wipers", "Wipers");
        drainWorker();
        assertFalse(bookmarks.isPageBookmarked("wipers"));
    }

    @Test
    public void notesAreJoinedWithTheirTopicsAndAnEmptyTextRemovesOne() {
        NoteUtils notes = new NoteUtils(context);
        // The first note for a topic is reported as added; a second addNote for the same topic is
        // reported as saved, and the not_deleted query then shows only the newer text.
        assertEquals(NoteUtils.STATUS_ADDED, notes.addNote("brakes", "Check pads", 5L, false, true));
        assertEquals(NoteUtils.STATUS_SAVED, notes.addNote("brakes", "Check pads soon", 6L, false, true));
        Uri notDeleted = NoteTableMetaData.getContentUri(context).buildUpon().appendEncodedPath("not_deleted").build();
        // The not_deleted note cursor carries the title of the topic whose filename matches the
        // note's topic, read here by its fixed column index.
        Cursor cursor = resolver.query(notDeleted, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Brakes", cursor.getString(NoteTableMetaData.INDEX_TITLE));
        assertEquals("Check pads soon", cursor.getString(NoteTableMetaData.INDEX_TEXT));
        cursor.close();

        // Saving an empty text still returns STATUS_SAVED, yet the note is gone: pageHasNote is
        // false and no not_deleted rows remain.
        assertEquals(NoteUtils.STATUS_SAVED, notes.addNote("brakes", "", 7L, false, true));
        assertFalse(notes.pageHasNote("brakes"));
        assertEquals(0, resolver.query(notDeleted, null, null, null, null).getCount());
    }

    @Test
    public void settingsStringsAndTableOfContentsAreLookedUp() throws Exception {
        // The seeded feature_toc row has the value 'YES', which makes this check true.
        assertTrue(new SettingUtils(context).isTOCFeatureEnabled());
        // A feature whose row the manual lacks is off
        SQLiteDatabase content = SQLiteDatabase.openDatabase(context.getDatabasePath("sample.sqlite").getPath(), null, 0);
        content.delete("settings", "key=?", new String[]{"feature_feedback"});
        content.close();
        assertFalse(new SettingUtils(context).isFeedbackFeatureEnabled());
        StringUtils strings = new StringUtils(context);
        assertEquals("Contents", strings.getString("menu_title"));
        // A key with no row in the strings table gives null.
        assertNull(strings.getString("no_such_key"));

        TOCUtils toc = new TOCUtils(context);
        // Topic 1's two toc rows come back as a JSON array in insertion order: index 0 is "Checks"
        // with value "#checks", index 1 is "Pads".
        JSONArray items = new JSONArray(toc.getTOCJson(1));
        assertEquals("Pads", items.getJSONObject(1).getString("title"));
        assertEquals("#checks", items.getJSONObject(0).getString("value"));
        // Topic 2 has no toc rows.
        assertFalse(toc.pageHasTOC(2));
        assertNotNull(toc.getTOCJson(1));
    }
}
