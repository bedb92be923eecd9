/*
 * Imports a downloaded bundle's content database from its installation path and reports the
 * outcome to a single listener. On success, unless multi-bundle install is enabled in preferences,
 * every other bundle's content database and bundle-table row is deleted so only the active bundle
 * remains. Any exception, including one rethrown by that cleanup, becomes a failure callback.
 */
package com.valvifen.android.lap.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProviderMetaData;
import com.valvifen.android.lap.utils.PrefUtils;

public class BundleContentDatabaseHelper {
    public interface BundleContentDatabaseListener {

        void onInitContentDatabaseSuccess(LapBundle bundle);

        void onInitContentDatabaseFailure(LapBundle bundle);
    }

    private static final String LOG_TAG = "BundleDatabaseHelper";

    private Context mContext;
    private BundleContentDatabaseListener mBundleContentDatabaseListener;

    public BundleContentDatabaseHelper(Context context) {
        mContext = context;
    }

    /**
     * Only one listener is kept: a later call replaces it, and null silences all callbacks.
     */
    public void setBundleUnzipListener(BundleContentDatabaseListener listener) {
        mBundleContentDatabaseListener = listener;
    }

    public void initializeContentDatabase(LapBundle bundle) {
        try {
            // If either the content database name or the installation path is empty, nothing is
            // imported and neither callback fires.
            if (!TextUtils.isEmpty(bundle.getContentDbName()) && !TextUtils.isEmpty(bundle.getInstallationPath())) {
                ContentDatabaseHelper db = new ContentDatabaseHelper(mContext, bundle.getContentDbName());
                // The boolean from importBundleDatabase picks the branch: true leads to cleanup
                // and then success, false goes straight to failure.
                boolean success = db.importBundleDatabase(bundle.getInstallationPath());

                if (success) {
                    // Remove inactive content databases if not using multiple bundle install
                    if (!PrefUtils.getIsMultiBundleInstall(mContext)) {
                        // Cleanup runs before the success callback, so an exception during cleanup
                        // reaches the catch below and is reported as failure instead.
                        removeInactiveContentDatabases(bundle);
                    }

                    if (mBundleContentDatabaseListener != null) {
                        mBundleContentDatabaseListener.onInitContentDatabaseSuccess(bundle);
                    }
                } else {
                    if (mBundleContentDatabaseListener != null) {
                        mBundleContentDatabaseListener.onInitContentDatabaseFailure(bundle);
                    }
                }
            }
        } catch (Exception e) {
            if (mBundleContentDatabaseListener != null) {
                mBundleContentDatabaseListener.onInitContentDatabaseFailure(bundle);
            }
        }
    }

    /**
     * Selects bundle rows whose file_id differs from the active bundle's, then deletes each one's
     * content database file and then its row by key. Example: with rows for file_ids A, B and C
     * and B active, the databases and rows of A and C are removed.
     */
    private void removeInactiveContentDatabases(LapBundle activeBundle) {
        Uri bundleTableUri = BundleProviderMetaData.BundleTableMetaData.getContentUri(mContext);
        Cursor cursor = null;
        String key = null;
        String contentDbName = null;

        try {
            cursor = mContext.getContentResolver().query(
                    bundleTableUri,
                    null,
                    "file_id <> ?",
                    new String[] { activeBundle.getFileId() },
                    null);

            // Delete the content of each bundle that is not the currently active one
            if (cursor != null) {
                // On an empty result, moveToFirst fails and isAfterLast is already true, so the
                // loop body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    key = cursor.getString(cursor.getColumnIndex("key"));
                    contentDbName = cursor.getString(cursor.getColumnIndex("content_db_name"));

                    // Delete the content database file
                    ContentDatabaseHelper db = new ContentDatabaseHelper(mContext, contentDbName);
                    db.deleteDatabase();

                    // Delete the bundle table row by its key
                    mContext.getContentResolver().delete(bundleTableUri,
                            "key = ?", new String[] { key });

                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Unable to remove inactive bundles", ex);
            // The exception is rethrown after logging so that initializeContentDatabase reports
            // failure; the finally block still closes the cursor.
            throw ex;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }
}
