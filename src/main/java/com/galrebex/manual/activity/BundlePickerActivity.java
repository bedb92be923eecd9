/*
 * Shows the bundles stored in the bundle content provider through a CursorLoader, and installs or
 * deletes them by sending command intents to BundleInstallationService. That service reports
 * progress and failures through the listener that is registered once the bound connection is made.
 * Configurations to install come from the launching intent, read only on a fresh create, or from
 * onNewIntent. A failure at any stage (update check, download, unzip, content database or file
 * download) opens the same error dialog, which retries with an update check or deletes the bundle.
 * onDestroy removes the listener if the service ever connected and then releases the binding made
 * in onCreate.
 */
package com.galrebex.manual.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.galrebex.manual.R;
import com.galrebex.manual.adapter.BundlesAdapter;
import com.valvifen.android.lap.Constants;
import com.valvifen.android.lap.activity.ManualViewerActivity;
import com.valvifen.android.lap.activity.WizardActivity;
import com.valvifen.android.lap.dialog.BaseDialogFragment;
import com.valvifen.android.lap.dialog.DeleteBundleDialog;
import com.valvifen.android.lap.dialog.InstallationErrorDialog;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.provider.BundleProviderMetaData;
import com.valvifen.android.lap.service.BundleInstallationService;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the installed bundles. A tap opens an installed bundle (or offers retry and delete for a
 * failed one), a long tap deletes one, and the add button opens the wizard, which comes back here
 * with the chosen "configurations" to install; installing rows show their download progress. An
 * update ("update_check") becomes the active bundle in place of the other installed versions.
 */
public class BundlePickerActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        BundleInstallationService.BundleInstallationListener, DeleteBundleDialog.DeleteBundleDialogListener,
        InstallationErrorDialog.InstallationErrorDialogListener {

    private static final String TAG = "BundlePickerActivity";
    private static final int BUNDLES_LOADER_ID = 0;

    /**
     * Holds the loader's cursor. Taps turn a row back into a LapBundle by its position.
     */
    private BundlesAdapter mBundlesAdapter;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. It is used only to
     * register and unregister this activity as a listener.
     */
    private BundleInstallationService mBundleInstallationService;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBundleInstallationService = ((BundleInstallationService.BundleInstallationBinder) iBinder).getService();
            // Installation callbacks reach this activity only from this point on.
            mBundleInstallationService.registerBundleDownloadListener(BundlePickerActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBundleInstallationService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundle_picker);

        mBundlesAdapter = new BundlesAdapter(this, null);
        ListView listView = findViewById(R.id.bundle_list_view);
        listView.setAdapter(mBundlesAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The cast shows that the adapter's item is a Cursor, which LapBundle reads the tapped
            // row from.
            LapBundle lapBundle = new LapBundle((Cursor) mBundlesAdapter.getItem(position));
            // Any status other than installed opens the retry-or-delete error dialog, whether the
            // bundle is still installing or has failed.
            if (lapBundle.getInstallationStatus() == Constants.Installation.STATUS_INSTALLED) {
                openBundle(lapBundle);
            } else {
                showInstallationErrorDialog(lapBundle);
            }
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            LapBundle lapBundle = new LapBundle((Cursor) mBundlesAdapter.getItem(position));
            // The dialog takes a list so that its positive callback can delete several bundles.
            // Here the list holds only the long-pressed bundle, titled from its product
            // information or, failing that, its key.
            showDialog(DeleteBundleDialog.newInstance(new ArrayList<>(Collections.singletonList(lapBundle)),
                    getBundleTitle(lapBundle)));
            // Returning true consumes the long press, so the item click listener does not also
            // fire.
            return true;
        });
        findViewById(R.id.add_bundle_button).setOnClickListener(view -> {
            Intent wizardIntent = new Intent(this, WizardActivity.class);
            wizardIntent.putExtra("set_add_action", true);
            startActivity(wizardIntent);
        });

        // BIND_AUTO_CREATE creates the service if it is not running. The listener is attached
        // later, asynchronously, in onServiceConnected.
        bindService(new Intent(this, BundleInstallationService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        // The LoaderManager keeps the loader with this id across configuration changes, so a
        // recreated activity gets the existing cursor instead of running a new query.
        LoaderManager.getInstance(this).initLoader(BUNDLES_LOADER_ID, null, this);
        // Only a fresh launch installs from the launching intent. After recreation the same intent
        // is still attached and would otherwise start the same installs a second time.
        if (savedInstanceState == null) {
            installConfigurations(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, which is where onDownloadFilesSuccess
        // reads the update_check flag.
        setIntent(intent);
        installConfigurations(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBundleInstallationService != null) {
            mBundleInstallationService.unregisterBundleDownloadListener(this);
        }
        unbindService(mServiceConnection);
    }

    /**
     * Starts the installation of each configuration in the intent's "configurations" extra (a
     * JSON object or array), as FirstInstallActivity does.
     */
    private void installConfigurations(Intent intent) {
        // A missing or empty extra installs nothing.
        if (!TextUtils.isEmpty(intent.getStringExtra("configurations"))) {
            for (LapBundle lapBundle : FirstInstallActivity.parseBundleConfigurationsFromIntent(this, intent)) {
                // Each bundle gets its own service intent. Installs use the check-for-update
                // action, the same one the error dialog's retry sends.
                startInstallationService("com.valvifen.android.lap.intent.action_check_for_bundle_update", lapBundle);
            }
        }
    }

    /**
     * Each service command is a one-shot intent that carries the bundle under "lap_bundle".
     * Results come back only through the listener callbacks.
     */
    private void startInstallationService(String action, LapBundle lapBundle) {
        Intent serviceIntent = new Intent(this, BundleInstallationService.class);
        serviceIntent.setAction(action);
        serviceIntent.putExtra("lap_bundle", lapBundle);
        startService(serviceIntent);
    }

    private void openBundle(LapBundle lapBundle) {
        // The active bundle cache is cleared before the tapped bundle is marked active, in the
        // same order as in replaceOtherVersions.
        BundleProvider.clearActiveBundleCache();
        lapBundle.setIsActive(true);
        // The viewer opens only in the completion callback, after the database write has finished.
        // On an error, only a log entry is written and no screen opens.
        lapBundle.persistBundleToDatabase(this).subscribe(uri -> { },
                e -> Log.e(TAG, "Unable to set active bundle", e),
                () -> {
                    Intent intent = new Intent(this, ManualViewerActivity.class);
                    intent.putExtra("perform_api_syncs", true);
                    startActivity(intent);
                });
    }

    private String getBundleTitle(LapBundle lapBundle) {
        // Reads meta.model.title from the product information JSON. For example,
        // {"meta":{"model":{"title":"X"}}} gives X. A missing level, invalid JSON or null product
        // information (JSONObject throws NullPointerException on null) falls back to the bundle
        // key.
        try {
            return new JSONObject(lapBundle.getProductInformation()).getJSONObject("meta")
                    .getJSONObject("model").getString("title");
        } catch (JSONException | NullPointerException e) {
            return lapBundle.getKey();
        }
    }

    private void showDialog(BaseDialogFragment dialog) {
        // Posting to the UI thread lets the installation callbacks call this too.
        // commitAllowingStateLoss avoids the IllegalStateException that a plain commit throws
        // after onSaveInstanceState, but the dialog may then not be restored.
        runOnUiThread(() -> getSupportFragmentManager().beginTransaction()
                .add(dialog, dialog.getDialogTag()).commitAllowingStateLoss());
    }

    private void showInstallationErrorDialog(LapBundle lapBundle) {
        // Every kind of failure shows the same title and server error message.
        showDialog(InstallationErrorDialog.newInstance(lapBundle, getString(R.string.lap_installation_error_title),
                getString(R.string.lap_server_error_message), true, true));
    }

    /**
     * Lists the bundles the server has described; a failed first check leaves a row without
     * product information, which the error dialog offers to retry.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection and a null sort order mean all columns, in the provider's default
        // order.
        return new CursorLoader(this, BundleProviderMetaData.BundleTableMetaData.getContentUri(this),
                null, "product_information IS NOT NULL", null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor; closing it is left to the loader that owns it.
        mBundlesAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mBundlesAdapter.swapCursor(null);
    }

    @Override
    public void onDeleteBundleDialogPositiveClick(ArrayList<LapBundle> bundlesToDelete) {
        // Each bundle is deleted through its own service intent. onDeletedBundleSuccess then
        // clears the active bundle cache for each one.
        for (LapBundle lapBundle : bundlesToDelete) {
            startInstallationService("com.valvifen.android.lap.intent.action_delete_bundle", lapBundle);
        }
    }

    @Override
    public void onInstallationErrorDialogPositiveClick(LapBundle lapBundle) {
        // A retry sends the same update-check action that a first install uses.
        startInstallationService("com.valvifen.android.lap.intent.action_check_for_bundle_update", lapBundle);
    }

    @Override
    public void onInstallationErrorDialogNegativeClick(LapBundle lapBundle) {
        // The negative button deletes the failed bundle without a second confirmation.
        onDeleteBundleDialogPositiveClick(new ArrayList<>(Collections.singletonList(lapBundle)));
    }

    @Override
    public void onInstallationErrorDialogNeutralClick(LapBundle lapBundle) {
    }

    @Override
    public void onCheckForUpdateStart(LapBundle lapBundle) {
    }

    @Override
    public void onCheckForUpdateSuccess(LapBundle lapBundle) {
    }

    @Override
    public void onCheckForUpdateFailure(LapBundle lapBundle, String errorMessage) {
        // Each failure callback that is not empty opens this same dialog, so retry and delete are
        // offered whichever step failed.
        showInstallationErrorDialog(lapBundle);
    }

    @Override
    public void onDownloadBundleStart(LapBundle lapBundle) {
        // Progress rows are addressed by bundle key, not by list position.
        mBundlesAdapter.toggleDownloadProgressBar(lapBundle.getKey(), true);
    }

    @Override
    public void onDownloadBundleProgress(LapBundle lapBundle, long total, long current) {
        // The service passes the total first
        if (total > 0) {
            // Gives a percentage from 0 to 100. For example, 3,000,000 of 12,000,000 bytes gives
            // 3,000,000 * 100 / 12,000,000 = 25. Multiplying before dividing keeps integer
            // precision, and the long arithmetic holds large byte counts. A total of 0 or less is
            // skipped, which also avoids a division by zero.
            mBundlesAdapter.updateDownloadProgress(lapBundle.getKey(), (int) (current * 100 / total));
        }
    }

    @Override
    public void onDownloadBundleSuccess(LapBundle lapBundle) {
    }

    @Override
    public void onDownloadBundleFailure(LapBundle lapBundle) {
        showInstallationErrorDialog(lapBundle);
    }

    @Override
    public void onUnzipBundleStart(LapBundle lapBundle) {
    }

    @Override
    public void onUnzipBundleSuccess(LapBundle lapBundle) {
    }

    @Override
    public void onUnzipBundleProgress(LapBundle lapBundle, int totalCount, int unzippedCount) {
    }

    @Override
    public void onUnzipBundleFailure(LapBundle lapBundle) {
        showInstallationErrorDialog(lapBundle);
    }

    @Override
    public void onInitContentDatabaseStart(LapBundle lapBundle) {
    }

    @Override
    public void onInitContentDatabaseSuccess(LapBundle lapBundle) {
    }

    @Override
    public void onInitContentDatabaseFailure(LapBundle lapBundle) {
        showInstallationErrorDialog(lapBundle);
    }

    @Override
    public void onDownloadFilesStart(LapBundle lapBundle) {
    }

    @Override
    public void onFilesDownloadProgress(LapBundle lapBundle, int total, int downloaded) {
    }

    @Override
    public void onDownloadFilesSuccess(LapBundle lapBundle) {
        // The progress bar is hidden only when the last step, the file download, succeeds, not
        // when the bundle download itself finishes.
        mBundlesAdapter.toggleDownloadProgressBar(lapBundle.getKey(), false);
        // Reads the current intent, which onNewIntent replaces. The flag therefore comes from the
        // latest request, not necessarily from the request that started this bundle.
        if (getIntent().getBooleanExtra("update_check", false)) {
            replaceOtherVersions(lapBundle);
        }
    }

    /**
     * Makes the installed update the active bundle and deletes the other installed versions of its
     * configuration, as the single install screen's update does.
     */
    private void replaceOtherVersions(LapBundle lapBundle) {
        BundleProvider.clearActiveBundleCache();
        lapBundle.setIsActive(true);
        // Unlike openBundle, the old versions are queried without waiting for this write to
        // finish. The query excludes the new bundle by its key, not by its active flag.
        lapBundle.persistBundleToDatabase(this).subscribe(uri -> { },
                e -> Log.e(TAG, "Unable to set active bundle", e));
        // Matches every row with the same configuration and a different key, with no
        // product_information filter, so failed rows are deleted too. For example, with versions
        // A, B and the new C of one configuration, A and B are deleted. try-with-resources closes
        // the cursor even if starting a service throws.
        try (Cursor cursor = getContentResolver().query(BundleProviderMetaData.BundleTableMetaData.getContentUri(this),
                null, "configuration = ? AND key != ?", new String[]{lapBundle.getConfiguration(), lapBundle.getKey()}, null)) {
            // query may return null, in which case nothing is deleted. The null check sits in the
            // loop condition because try-with-resources accepts a null resource.
            while (cursor != null && cursor.moveToNext()) {
                startInstallationService("com.valvifen.android.lap.intent.action_delete_bundle", new LapBundle(cursor));
            }
        }
    }

    @Override
    public void onDownloadFilesFailure(LapBundle lapBundle) {
        showInstallationErrorDialog(lapBundle);
    }

    @Override
    public void onDeletedBundleSuccess(LapBundle lapBundle) {
        // The deleted bundle may have been the active one
        BundleProvider.clearActiveBundleCache();
    }

    @Override
    public void onDeletedBundleFailure(LapBundle lapBundle) {
    }
}
