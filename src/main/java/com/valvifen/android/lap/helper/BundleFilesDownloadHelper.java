/*
 * Downloads every file listed in the "files" table of a bundle's content database into the app's
 * lap/bundles/<key> directory, one file at a time in cursor order. downloadExternalFiles walks the
 * rows and calls downloadExternalFile, which starts an asynchronous AsyncHttpClient request and
 * blocks on a latch until its callback fires. The callback records failure and the running count
 * in fields that the loop reads after the wait. Progress is reported after each file, then success
 * once all are stored, or a single failure at the first error; the calling thread is blocked for
 * the whole run.
 */
package com.valvifen.android.lap.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class BundleFilesDownloadHelper {
    public interface FilesDownloadListener {

        void onFilesDownloadProgress(LapBundle bundle, int numToDownload, int numDownloaded);

        void onFilesDownloadSuccess(LapBundle bundle);

        void onFilesDownloadFailure(LapBundle bundle);
    }

    private static final String LOG_TAG = "FilesDownloadHelper";

    private Context mContext;
    private FilesDownloadListener mFilesDownloadListener;

    /**
     * Run state shared between the loop and the download callbacks, reset at the start of each
     * walk of the table.
     */
    private int mNumFilesDownloaded;
    private boolean mFileDownloadFailed;

    public BundleFilesDownloadHelper(Context context) {
        mContext = context;
    }

    public void setFilesDownloadListener(FilesDownloadListener listener) {
        mFilesDownloadListener = listener;
    }

    public void downloadExternalFiles(LapBundle bundle) {
        // Download and store external files (if any)
        ContentDatabaseHelper db = new ContentDatabaseHelper(mContext, bundle.getContentDbName());

        // Without a files table, nothing is downloaded and success is reported at once; a table
        // with zero rows also ends in success.
        if (db.tableExists("files")) {
            SQLiteDatabase contentDb = db.getReadableDatabase();
            Cursor cursor = null;

            try {
                cursor = contentDb.query(
                        "files",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );

                if (cursor != null) {
                    String uri;
                    String path;
                    // Example: three rows report progress as (3,1), (3,2) and (3,3), then success.
                    final int numFilesToDownload = cursor.getCount();
                    mNumFilesDownloaded = 0;
                    mFileDownloadFailed = false;
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        uri = cursor.getString(cursor.getColumnIndex("uri"));
                        path = cursor.getString(cursor.getColumnIndex("path"));

                        // Blocks until this file is done. A failed file has reported the failure,
                        // so the remaining files and the success are skipped.
                        downloadExternalFile(bundle, uri, path);
                        if (mFileDownloadFailed) {
                            return;
                        }

                        if (mFilesDownloadListener != null) {
                            mFilesDownloadListener.onFilesDownloadProgress(bundle, numFilesToDownload, mNumFilesDownloaded);
                        }

                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                // Any exception, including an interrupted wait or a rejected path thrown from
                // downloadExternalFile, reports failure once and skips the success callback.
                Log.e(LOG_TAG, "Unable to query downloads table", ex);
                if (mFilesDownloadListener != null) {
                    mFilesDownloadListener.onFilesDownloadFailure(bundle);
                }
                return;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                db.close();
            }
        }

        db.close();

        if (mFilesDownloadListener != null) {
            mFilesDownloadListener.onFilesDownloadSuccess(bundle);
        }
    }

    private void downloadExternalFile(LapBundle bundle, String uri, String path) throws InterruptedException {
        // The latch lets this method wait for the asynchronous callback, turning each download
        // into a blocking call.
        final CountDownLatch downloadCompleteLatch = new CountDownLatch(1);

        try {
            Uri file = Uri.parse(uri);
            AsyncHttpClient httpClient = AsyncHttpClient.getDefaultInstance();
            AsyncHttpGet get = new AsyncHttpGet(file);

            File appFilesDir = mContext.getFilesDir();
            File lapDir = new File(appFilesDir, "lap");
            File bundleDir = new File(lapDir, "bundles");
            // The target is filesDir/lap/bundles/<bundle key>/<row path>. The path from the table
            // may contain subfolders or ".." segments, so it is checked before any request is
            // made.
            File currentBundleDir = new File(bundleDir, bundle.getKey());
            File outputDir = new File(currentBundleDir, path);

            if (!isInsideDirectory(currentBundleDir, outputDir)) {
                throw new IllegalArgumentException("File path is outside the bundle directory: " + path);
            }

            httpClient.executeFile(get, outputDir.getAbsolutePath(), new AsyncHttpClient.FileCallback() {
                @Override
                public void onCompleted(Exception ex, AsyncHttpResponse response, File result) {
                    // An HTTP status of 400 or above counts as failure even when a file was
                    // produced, and that file is deleted so it is not kept as content.
                    boolean httpError = ex == null && response != null && response.code() >= 400;
                    if (ex != null || result == null || httpError) {
                        if (ex != null) {
                            Log.e(LOG_TAG, Log.getStackTraceString(ex));
                        }

                        if (httpError) {
                            Log.e(LOG_TAG, "Download failed with HTTP status " + response.code());
                            if (result != null) {
                                result.delete();
                            }
                        }

                        if (result == null) {
                            Log.e(LOG_TAG, "Downloaded file is null");
                        }

                        // Set before countDown, and the latch makes the write visible to the
                        // waiting loop.
                        mFileDownloadFailed = true;
                        if (mFilesDownloadListener != null) {
                            mFilesDownloadListener.onFilesDownloadFailure(bundle);
                        }
                    }
                    // The count also rises on failure, but in that case the loop returns before
                    // reporting progress.
                    mNumFilesDownloaded++;
                    downloadCompleteLatch.countDown();
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to download external file", e);
            throw e;
        }

        // If setup threw, this line is never reached, so a failed setup does not leave the thread
        // waiting.
        downloadCompleteLatch.await();
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, against the directory path
     * plus a trailing separator. Example: with dir /files/lap/bundles/k, the path "../k2/a"
     * resolves to /files/lap/bundles/k2/a and fails because it lacks the "k/" prefix. A path that
     * cannot be resolved also returns false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
