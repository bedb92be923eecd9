/*
 * Exposes the bundles table of the installation database as a content provider, addressed either
 * as the whole table or as one bundle by its key. Reads, deletes and updates all go through
 * buildSimpleSelection, which points a SelectionBuilder at the table and, for a single-bundle URI,
 * at that key before the caller's selection is added. getActiveLapBundle queries this same
 * provider through the content resolver and keeps the first active row in a static cache until
 * clearActiveBundleCache empties it.
 */
package com.valvifen.android.lap.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.valvifen.android.lap.database.InstallationDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.utils.SelectionBuilder;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class BundleProvider extends ContentProvider {

    private static final String LOG_TAG = "BundleProvider";
    private static final int BUNDLES = 100;
    private static final int BUNDLES_ID = 101;
    /**
     * Shared by every caller in the process. getActiveLapBundle fills it lazily and only
     * clearActiveBundleCache empties it, so a change of active bundle is seen only after the cache
     * is cleared.
     */
    private static LapBundle sActiveLapBundle;
    private InstallationDatabaseHelper mInstallationDatabaseHelper;
    private UriMatcher mUriMatcher;

    public static void clearActiveBundleCache() {
        sActiveLapBundle = null;
    }

    public static LapBundle getActiveLapBundle(Context context) {
        if (sActiveLapBundle == null) {
            Cursor cursor = null;
            try {
                Uri bundleProviderUri = BundleProviderMetaData.BundleTableMetaData.getContentUri(context);
                if (bundleProviderUri != null) {
                    // The selection is the bare column name is_active with no arguments, so rows
                    // match on the SQL truth of that column's value; no sort order is given.
                    cursor = context.getContentResolver().query(bundleProviderUri, null,
                            BundleProviderMetaData.BundleTableMetaData.COLUMN_IS_ACTIVE, null, null);
                    // Only the first row is read; when none matches, the cache stays null and the
                    // next call queries again.
                    if (cursor != null && cursor.moveToFirst()) {
                        sActiveLapBundle = new LapBundle(cursor);
                    }
                }
            } catch (Exception e) {
                // Any exception is logged instead of thrown, and the method then returns null
                // because the cache was never set.
                Log.e(LOG_TAG, "Unable to get active bundle", e);
            } finally {
                // The cursor is closed in every case, after the bundle has been built from it.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return sActiveLapBundle;
    }

    @Override
    public boolean onCreate() {
        mInstallationDatabaseHelper = new InstallationDatabaseHelper(getContext());
        // The matcher needs the authority found through the package manager, which needs the
        // context available here.
        mUriMatcher = buildUriMatcher(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri) {
        // The collection URI has the directory type; a single-bundle URI has the matching item type.
        switch (mUriMatcher.match(uri)) {
            case BUNDLES:
                return BundleProviderMetaData.BundleTableMetaData.CONTENT_TYPE;
            case BUNDLES_ID:
                return BundleProviderMetaData.BundleTableMetaData.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mInstallationDatabaseHelper.getReadableDatabase();
        mUriMatcher.match(uri);

        // The caller's selection and arguments are added to the table or key restriction from
        // buildSimpleSelection; an unknown URI throws there before any query runs.
        Cursor cursor = buildSimpleSelection(uri).where(selection, selectionArgs).query(db, false,
                projection, sortOrder, null);

        Context context = getContext();
        if (context != null) {
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mInstallationDatabaseHelper.getWritableDatabase();
        switch (mUriMatcher.match(uri)) {
            case BUNDLES:
                // insertOrThrow raises an exception when the row cannot be written, so the
                // notification and returned URI are reached only after a successful insert.
                db.insertOrThrow(BundleProviderMetaData.BundleTableMetaData.TABLE_NAME, null,
                        values);
                getContext().getContentResolver().notifyChange(uri, null);
                Uri bundleProviderUri = BundleProviderMetaData.BundleTableMetaData.getContentUri(getContext());
                if (bundleProviderUri != null) {
                    return bundleProviderUri.buildUpon().appendPath(
                            values.getAsString(BundleProviderMetaData.BundleTableMetaData.COLUMN_KEY)).build();
                }
                return null;
            default:
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mInstallationDatabaseHelper.getWritableDatabase();
        // Deletes through the same selection as query; observers of the request URI are notified
        // even when no row was removed.
        int rows = buildSimpleSelection(uri).where(selection, selectionArgs).delete(db);
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mInstallationDatabaseHelper.getWritableDatabase();
        // Updates through the same selection as query and notifies the request URI whatever the
        // row count.
        int rows = buildSimpleSelection(uri).where(selection, selectionArgs).update(db, values);
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    private UriMatcher buildUriMatcher(Context context) {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = BundleProviderMetaData.BundleTableMetaData.getAuthority(context);

        uriMatcher.addURI(authority, BundleProviderMetaData.BundleTableMetaData.TABLE_NAME, BUNDLES);
        // The wildcard accepts exactly one further segment, the bundle key.
        uriMatcher.addURI(authority, BundleProviderMetaData.BundleTableMetaData.TABLE_NAME + "/*", BUNDLES_ID);

        return uriMatcher;
    }

    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        int match = mUriMatcher.match(uri);
        switch (match) {
            case BUNDLES_ID:
                List<String> pathSegments = uri.getPathSegments();
                String key = pathSegments.get(1);
                return builder.table(BundleProviderMetaData.BundleTableMetaData.TABLE_NAME).where(BundleProviderMetaData.BundleTableMetaData.COLUMN_KEY + "=?", key);
            case BUNDLES:
                return builder.table(BundleProviderMetaData.BundleTableMetaData.TABLE_NAME);
            default:
                throw new UnsupportedOperationException(
                        "Unknown uri for " + match + ": " + uri);
        }
    }

}
