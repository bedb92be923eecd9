/*
 * Each start call queues one resolver call on the shared worker, then posts the result with the
 * caller's token and cookie to the matching on-complete hook on the main thread. Subclasses
 * override the hooks they need; the defaults do nothing, so an unhandled result is dropped. Tokens
 * and cookies are passed back untouched, letting one handler tell its operations apart.
 */
package com.valvifen.android.lap.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs content resolver operations on one background thread, in the order they are started, and
 * reports each result on the main thread. Unlike the platform's AsyncQueryHandler it can be
 * created on a thread without a Looper, and it also offers bulk inserts.
 */
public class LapAsyncQueryHandler {

    /**
     * Static, so every instance shares one thread and operations from different handlers also run
     * one at a time in submission order.
     */
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();

    private final ContentResolver mResolver;
    /**
     * Bound to the main looper rather than the creating thread's, which is why construction needs
     * no Looper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public LapAsyncQueryHandler(ContentResolver contentResolver) {
        mResolver = contentResolver;
    }

    public void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String orderBy) {
        sWorker.execute(() -> {
            Cursor cursor = mResolver.query(uri, projection, selection, selectionArgs, orderBy);
            // The cursor is handed on open; this class never closes it, so onQueryComplete owns
            // it.
            mMainHandler.post(() -> onQueryComplete(token, cookie, cursor));
        });
    }

    public void startInsert(int token, Object cookie, Uri uri, ContentValues initialValues) {
        sWorker.execute(() -> {
            Uri result = mResolver.insert(uri, initialValues);
            mMainHandler.post(() -> onInsertComplete(token, cookie, result));
        });
    }

    public void startBulkInsert(int token, Object cookie, Uri uri, ContentValues[] values) {
        sWorker.execute(() -> {
            // Returns the provider's count of inserted rows, passed unchanged to
            // onBulkInsertComplete.
            int result = mResolver.bulkInsert(uri, values);
            mMainHandler.post(() -> onBulkInsertComplete(token, cookie, result));
        });
    }

    public void startUpdate(int token, Object cookie, Uri uri, ContentValues values, String selection,
                            String[] selectionArgs) {
        sWorker.execute(() -> {
            int result = mResolver.update(uri, values, selection, selectionArgs);
            mMainHandler.post(() -> onUpdateComplete(token, cookie, result));
        });
    }

    public void startDelete(int token, Object cookie, Uri uri, String selection, String[] selectionArgs) {
        sWorker.execute(() -> {
            int result = mResolver.delete(uri, selection, selectionArgs);
            mMainHandler.post(() -> onDeleteComplete(token, cookie, result));
        });
    }

    /**
     * Runs on the main thread, so overrides may touch views directly.
     */
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    protected void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    protected void onBulkInsertComplete(int token, Object cookie, int result) {
    }

    protected void onUpdateComplete(int token, Object cookie, int result) {
    }

    protected void onDeleteComplete(int token, Object cookie, int result) {
    }
}
