/*
 * Keeps one cursor over a whole table of the active bundle's content database and hands it to the
 * loader's consumer. Each load opens the database through a new helper and runs an unfiltered
 * query on the worker thread. deliverResult, onCanceled and onReset close every cursor that is
 * replaced, cancelled or left over after a reset, so the consumer only ever holds the current one.
 */
package com.valvifen.android.lap.database;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;

/**
 * Loads all rows of one table of the active bundle's content database, in the given order, and
 * keeps the cursor until the loader is reset.
 */
class ContentTableLoader extends AsyncTaskLoader<Cursor> {

    private final String mTable;
    private final String[] mProjection;
    private final String mOrderBy;
    private Cursor mCursor;

    ContentTableLoader(Context context, String table, String[] projection, String orderBy) {
        super(context);
        mTable = table;
        mProjection = projection;
        mOrderBy = orderBy;
    }

    @Override
    public Cursor loadInBackground() {
        // Returns null without an active bundle; mCursor then stays null, so the next start loads
        // again.
        LapBundle lapBundle = BundleProvider.getActiveLapBundle(getContext());
        if (lapBundle == null) {
            return null;
        }
        ContentDatabaseHelper helper = new ContentDatabaseHelper(getContext(), lapBundle.getContentDbName());
        Cursor cursor = helper.getReadableDatabase().query(mTable, mProjection, null, null, null, null, mOrderBy);
        // Fills the cursor window here, off the main thread.
        cursor.getCount();
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // Once reset, nobody will take the cursor, so it is closed here.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        // Cached even while stopped, so onStartLoading can hand it over at once later.
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // Closed only after the consumer has the new cursor; the identity check skips the
        // redelivery of mCursor from onStartLoading.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // Reloads when the content changed while stopped or nothing is cached yet.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // A cancelled load's cursor never reaches deliverResult, so it is closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
