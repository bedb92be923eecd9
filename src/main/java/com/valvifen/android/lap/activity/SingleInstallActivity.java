/*
 * Runs the single-install flow: it installs a bundle described by a JSON "configurations" extra,
 * or re-checks for an update, and then opens the manual viewer. onCreate picks one of four paths:
 * install from the intent, check for an update from the intent, prompt because of a content
 * database version mismatch, or go straight to the manual viewer. It then binds to
 * BundleInstallationService so that this activity is registered as its listener. The service
 * callbacks update a progress dialog that is looked up by its fragment tag, open error dialogs
 * with an optional error code, and on success persist the bundle as active before deciding between
 * the viewer and an update prompt. Every exit from the flow sends the local ACTION_CLOSE
 * broadcast.
 */
package com.valvifen.android.lap.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valvifen.android.lap.Constants;
import com.valvifen.android.lap.R;
import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.dialog.BaseDialogFragment;
import com.valvifen.android.lap.dialog.InstallationErrorDialog;
import com.valvifen.android.lap.dialog.LapProgressDialog;
import com.valvifen.android.lap.dialog.UpdateNotFoundDialog;
import com.valvifen.android.lap.dialog.UpdateRequiredDialog;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.service.BundleInstallationService;
import com.valvifen.android.lap.utils.PrefUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Activity launched when LAP is installed using the "Single Install" method.
 */
public class SingleInstallActivity extends AppCompatActivity implements
        BundleInstallationService.BundleInstallationListener,
        InstallationErrorDialog.InstallationErrorDialogListener,
        UpdateRequiredDialog.UpdateRequiredDialogListener, UpdateNotFoundDialog.UpdateNotFoundDialogListener {

    private static final String TAG = "SingleInstallActivity";

    /**
     * Stays null until the binding connects, so every use of it checks for null first.
     */
    private BundleInstallationService mBundleDownloadService;
    private boolean mIsUpdateCheck; // Is this LAP data initializing, or just a update for existing
    /**
     * Set only after bindService in onCreate; an early return for a missing API URL leaves it
     * false, so onDestroy does not unbind a connection that was never made.
     */
    private boolean mIsServiceBound;

    /*
     * Connection to the BundleInstallationService
     */
    private ServiceConnection mDownloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder comes from a service in the same process, so the cast gives direct access
            // to the service, and registering here is what routes the installation callbacks below
            // to this activity.
            mBundleDownloadService = ((BundleInstallationService.BundleInstallationBinder) iBinder).getService();
            mBundleDownloadService.registerBundleDownloadListener(SingleInstallActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (mBundleDownloadService != null) {
                mBundleDownloadService.unregisterBundleDownloadListener(SingleInstallActivity.this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.lap_is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // With custom install enabled, the custom API URL takes the place of the default one.
        final String apiUrl = PrefUtils.getIsCustomInstallEnabled(this)
                ? PrefUtils.getCustomInstallApiUrl(this)
                : PrefUtils.getApiUrl(this);

        // Without a URL the flow closes itself through the broadcast and returns before binding or
        // setting any layout.
        if (TextUtils.isEmpty(apiUrl)) {
            Log.e(TAG, "Api url not found.");
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valvifen.android.lap.ACTION_CLOSE"));
            return;
        }

        // If this activity was called from an update request
        mIsUpdateCheck = getIntent() != null && getIntent().getBooleanExtra("update_check", false);

        // Branch order matters: a missing bundle always installs, an explicit update check comes
        // next, and only an installed bundle with no update request is checked for a version
        // mismatch.
        LapBundle activeLapBundle = BundleProvider.getActiveLapBundle(this);
        if (activeLapBundle == null) {
            if (getIntent() == null) {
                throw new IllegalArgumentException("Unable to init bundle. Required intent not found");
            }

            // If we have no bundle installed, install it using the data within the configuration string
            if (savedInstanceState == null) {
                // Skipped when the activity is recreated, so a configuration change does not start
                // a second installation.
                initializeBundleFromIntent(getIntent());
            }
        } else if (mIsUpdateCheck) {
            if (getIntent() == null) {
                throw new IllegalArgumentException("Unable to init bundle. Required intent not found");
            }
            // If there is existing LAP data but we want to check for an update
            initializeBundleFromIntent(getIntent());
        } else if (new ContentDatabaseHelper(SingleInstallActivity.this, activeLapBundle.getContentDbName()).hasVersionMismatch()) {
            // If there is LAP data installed but the version has changed then prompt
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The dialog's positive click lands in onUpdateRequiredDialogPositiveClick, which
            // reinstalls from the active bundle.
            ft.add(UpdateRequiredDialog.newInstance(activeLapBundle), "UpdateRequiredDialog");
            ft.commitAllowingStateLoss();
        } else {
            // If we have the latest LAP data installed, begin syncing data to the the database
            Intent manualActivityIntent = new Intent(SingleInstallActivity.this, ManualViewerActivity.class);
            // Tells the viewer to run its API syncs on launch.
            manualActivityIntent.putExtra("perform_api_syncs", true);
            startActivity(manualActivityIntent);
        }

        // Bind to the bundle download service
        bindService(new Intent(this, BundleInstallationService.class), mDownloadServiceConnection, Context.BIND_AUTO_CREATE);
        // Binding happens for every path that gets this far, including the one that has already
        // started another activity.
        mIsServiceBound = true;

        setContentView(R.layout.lap_activity_init_single_bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters before unbinding, so the service holds no listener reference to a destroyed
        // activity.
        if (mIsServiceBound) {
            if (mBundleDownloadService != null) {
                mBundleDownloadService.unregisterBundleDownloadListener(this);
            }
            unbindService(mDownloadServiceConnection);
        }
    }

    /**
     * Used when a new LAP configuration intent is receieved. Update / install the LAP data
     */
    private void initializeBundleFromIntent(Intent intent) {

        // Returns null when the extra is missing or the JSON cannot be used; in that case no
        // service start happens and no progress dialog appears.
        LapBundle lapBundle = parseBundleConfigurationFromIntent(intent);
        if (lapBundle != null) {
            initializeBundle(lapBundle);
        }
    }

    /**
     * Begin the bundle installation process. Called also when user agrees to update all the data.
     */
    private void initializeBundle(LapBundle lapBundle) {
        // A single blank number format hides the progress numbers while only the update check is
        // running; the download and unzip stages set their own formats later.
        showProgressDialog(R.string.lap_progress_initiating);
        setProgressDialogNumberFormat(" ");

        Intent downloadServiceIntent = new Intent(this, BundleInstallationService.class);
        downloadServiceIntent.setAction("com.valvifen.android.lap.intent.action_check_for_bundle_update");
        downloadServiceIntent.putExtra("lap_bundle", lapBundle);
        // The service takes over from here and reports each stage back through the listener
        // methods of this activity.
        startService(downloadServiceIntent);
    }

    /**
     * This will parse the configuration string into a LAP Bundle object, to be
     * downloaded to the device.
     */
    private LapBundle parseBundleConfigurationFromIntent(Intent intent) {
        try {

            LapBundle lapBundle = new LapBundle();

            if (!intent.hasExtra("configurations")
                    || TextUtils.isEmpty(intent.getStringExtra("configurations"))) {
                Log.e(TAG, "Required configuration intent extra not found");
                return null;
            }

            // Extra present and non-empty, as checked just above.
            String receivedConfiguration = intent.getStringExtra("configurations");

            // Uses the same custom-install switch as the API URL in onCreate, so the user ID and
            // URL come from the same settings.
            String userId = PrefUtils.getIsCustomInstallEnabled(this)
                    ? PrefUtils.getCustomInstallApiUserId(this)
                    : PrefUtils.getApiUserId(this);

            // nextValue reads one JSON value: "{...}" gives a JSONObject, "[{...}]" a JSONArray,
            // and "[]" an empty array, which leaves the configuration null and logs an error.
            Object json = new JSONTokener(receivedConfiguration).nextValue();
            // The configuration json may be:
            // * wrapped in an array
            // * or a plain object
            JSONObject bundleConfiguration = null;
            // A first array element that is not an object makes getJSONObject throw JSONException,
            // which is caught below and yields null.
            if (json instanceof JSONObject) {
                // if it's not in an array then get the object
                bundleConfiguration = (JSONObject) json;
            } else if (json instanceof JSONArray && ((JSONArray) json).length() > 0) {
                // if the array if filled then get the first object
                bundleConfiguration = ((JSONArray) json).getJSONObject(0);
            }

            if (bundleConfiguration != null) {
                // Create the bundle token json object
                JSONObject token = new JSONObject();
                // The token wraps the configuration together with the user ID and a generation
                // time as {"UserId", "GenTime", "ProductModelSettings"}.
                token.put("UserId", userId);
                // An ISO-8601 style timestamp in UTC with a literal Z, formatted in the US locale
                // so the digits do not depend on the device language.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                token.put("GenTime", sdf.format(new Date()));
                token.put("ProductModelSettings", bundleConfiguration);

                // The token stores the wrapped JSON, while the configuration field stores only the
                // bare configuration object.
                lapBundle.setToken(token.toString());
                lapBundle.setConfiguration(bundleConfiguration.toString());

                return lapBundle;
            } else {
                Log.e(TAG, "Could not find bundle configuration in array");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to parse bundle configuration", e);
        }

        return null;
    }

    @Override
    public void onCheckForUpdateStart(LapBundle lapBundle) {
        setProgressDialogMessage(R.string.lap_progress_initiating);
    }

    @Override
    public void onCheckForUpdateSuccess(LapBundle lapBundle) {
        // When an update is available nothing happens here, and the progress dialog stays up for
        // the download callbacks that follow.
        if (!lapBundle.getIsUpdateAvailable()) {
            // Dimiss the "Initiating..." progress dialog
            dismissProgressDialog();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(UpdateNotFoundDialog.newInstance(), "UpdateNotFoundDialog");
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCheckForUpdateFailure(LapBundle lapBundle, String errorMessage) {
        // Update-check failures are shown as retryable server errors, using the service's message
        // if one was given.
        showInstallationErrorDialog(lapBundle, errorMessage, true, false, 0);
    }

    @Override
    public void onDownloadBundleStart(LapBundle lapBundle) {
        setProgressDialogMessage(R.string.lap_progress_downloading);
        // ProgressDialog fills in the current progress and the max, so the display reads like
        // "5/20 MB".
        setProgressDialogNumberFormat("%1d/%2d MB");
    }

    @Override
    public void onDownloadBundleProgress(LapBundle lapBundle, long totalSizeBytes, long currentSizeBytes) {
        // Bytes are reduced to whole megabytes by integer division: 5,242,880 of 20,971,520 bytes
        // shows 5 of 20, and a file under 1 MB shows 0 of 0.
        setProgressDialogProgress((int) (currentSizeBytes / (1024 * 1024)), (int) (totalSizeBytes / (1024 * 1024)));
    }

    @Override
    public void onDownloadBundleFailure(LapBundle lapBundle) {
        // Null message, so the default server error text is used; the dialog is still retryable.
        showInstallationErrorDialog(lapBundle, null, true, false, 0);
    }

    @Override
    public void onDownloadBundleSuccess(LapBundle lapBundle) {
    }

    @Override
    public void onUnzipBundleSuccess(LapBundle lapBundle) {
    }

    @Override
    public void onUnzipBundleStart(LapBundle lapBundle) {
        setProgressDialogMessage(R.string.lap_progress_installing);
        setProgressDialogNumberFormat("%1d/%2d files");
    }

    @Override
    public void onUnzipBundleProgress(LapBundle lapBundle, int total, int current) {
        setProgressDialogProgress(current, total);
    }

    @Override
    public void onUnzipBundleFailure(LapBundle lapBundle) {
        // A positive error code selects the installation-error title and puts the code into the
        // message; these failures are not retryable.
        showInstallationErrorDialog(lapBundle, null, false, false, Constants.Installation.ERROR_CODE_UNZIP);
    }

    @Override
    public void onDeletedBundleSuccess(LapBundle lapBundle) {
        // The single activity use case does not need to be notified
    }

    @Override
    public void onDeletedBundleFailure(LapBundle lapBundle) {
        // The single activity use case does not need to be notified
    }

    @Override
    public void onInitContentDatabaseStart(LapBundle lapBundle) {
    }

    @Override
    public void onInitContentDatabaseSuccess(LapBundle lapBundle) {
    }

    @Override
    public void onInitContentDatabaseFailure(LapBundle lapBundle) {
        showInstallationErrorDialog(lapBundle, null, false, false, Constants.Installation.ERROR_CODE_DATABASE);
    }

    @Override
    public void onDownloadFilesStart(LapBundle lapBundle) {
    }

    @Override
    public void onFilesDownloadProgress(LapBundle lapBundle, int total, int current) {
        // No format is set when the file download starts, so the "files" format left by the unzip
        // stage is still in effect here.
        setProgressDialogProgress(current, total);
    }

    @Override
    public void onDownloadFilesSuccess(final LapBundle lapBundle) {
        // DONE !
        setProgressDialogMessage(R.string.lap_progress_installed);

        // Fire FA event
        Intent faIntent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
        // mIsUpdateCheck is also set to true by a retry, so a retried first install reports
        // "manual_updated".
        faIntent.putExtra("event_name", mIsUpdateCheck ? "manual_updated" : "manual_installed");
        faIntent.putExtra("com.valvifen.android.product_info", lapBundle.getProductInformation());
        LocalBroadcastManager.getInstance(this).sendBroadcast(faIntent);

        // BundleProvider's active-bundle cache is cleared before this bundle is marked active and
        // stored.
        BundleProvider.clearActiveBundleCache();
        lapBundle.setIsActive(true);
        // The database write runs on the IO scheduler, and its result is delivered on the main
        // thread so that activities and fragments can be started.
        lapBundle.persistBundleToDatabase(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Uri>() {
                    @Override
                    public void onCompleted() {
                        // The freshly installed content database is checked again, and a mismatch
                        // leads to the update prompt instead of the viewer.
                        final boolean dataVersionMismatch = new ContentDatabaseHelper(
                                SingleInstallActivity.this,
                                lapBundle.getContentDbName()).hasVersionMismatch();
                        if (!dataVersionMismatch) {
                            Intent manualActivityIntent = new Intent();
                            manualActivityIntent.setClass(SingleInstallActivity.this, ManualViewerActivity.class);
                            manualActivityIntent.putExtra("perform_api_syncs", true);
                            startActivity(manualActivityIntent);
                        } else {
                            // update required
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.add(UpdateRequiredDialog.newInstance(lapBundle), "UpdateRequiredDialog");
                            ft.commitAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Unable to persist bundle", e);
                        // A failed persist is reported with the database error code, the same as a
                        // failed content database initialization.
                        showInstallationErrorDialog(lapBundle, null, false, false, Constants.Installation.ERROR_CODE_DATABASE);
                    }

                    @Override
                    public void onNext(Uri uri) {}
                });
    }

    @Override
    public void onDownloadFilesFailure(LapBundle lapBundle) {
        showInstallationErrorDialog(lapBundle, null, false, false, Constants.Installation.ERROR_CODE_DOWNLOAD_FILES);
    }

    /**
     * Show progress dialog
     */
    private void showProgressDialog(@StringRes int titleStringResId) {
        // The dialog is registered under the "LapProgressDialog" tag, which every progress helper
        // below uses to find it; committing while allowing state loss lets this work even after
        // the state has been saved.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(LapProgressDialog.newInstance(getText(titleStringResId), false, ProgressDialog.STYLE_HORIZONTAL),
                "LapProgressDialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Dismiss progress dialog
     */
    private void dismissProgressDialog() {
        ProgressDialog progressDialog = getProgressDialog();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Get progress dialog
     */
    private ProgressDialog getProgressDialog() {
        // Returns null if no fragment with the tag is attached yet; otherwise it assumes the
        // fragment is a BaseDialogFragment holding a ProgressDialog.
        Fragment dialogFragment = getSupportFragmentManager()
                .findFragmentByTag("LapProgressDialog");
        if (dialogFragment != null) {
            return (ProgressDialog) ((BaseDialogFragment) dialogFragment).getDialog();
        }
        return null;
    }

    /**
     * Set progress dialog message
     */
    private void setProgressDialogMessage(@StringRes final int stringResId) {
        // Posted to the UI thread, so this helper can be called from any thread.
        runOnUiThread(() -> {
            ProgressDialog progressDialog = getProgressDialog();
            if (progressDialog != null) {
                progressDialog.setMessage(getText(stringResId));
            }
        });
    }

    /**
     * Set progress dialog number format
     *
     * @see ProgressDialog#setProgressNumberFormat(String)
     */
    private void setProgressDialogNumberFormat(String format) {
        // Unlike the message setter, this runs on the calling thread.
        ProgressDialog progressDialog = getProgressDialog();
        if (progressDialog != null) {
            progressDialog.setProgressNumberFormat(format);
        }
    }

    /**
     * Set progress dialog progress
     */
    private void setProgressDialogProgress(long progress, long maxProgress) {
        ProgressDialog progressDialog = getProgressDialog();
        if (progressDialog != null) {
            // The max is set first because ProgressBar clamps progress to the current max; setting
            // the progress first against an older, smaller max would cut it short.
            progressDialog.setMax((int) maxProgress);
            progressDialog.setProgress((int) progress);
        }
    }

    /**
     * Show installation error dialog
     */
    private void showInstallationErrorDialog(
            final LapBundle bundle,
            final String message,
            final boolean isRetryable,
            final boolean isTimeoutDialog,
            int errorCode) {

        final String customErrorMsg;
        final String errorTitle;
        // Error codes take priority over any message passed in; with code 0 the caller's message
        // is shown, or the default server text if it is null.
        if (errorCode > 0) {
            errorTitle = getResources().getString(R.string.lap_installation_error_title);
            customErrorMsg = String.format(getResources().getString(R.string.lap_installation_error_message),
                    errorCode);
        } else {
            errorTitle = (String) getText(R.string.lap_server_error_title);
            customErrorMsg = message == null ? (String) getText(R.string.lap_server_error_message)
                    : message;
        }

        // Callbacks can arrive off the main thread, so the fragment transaction is posted to the
        // UI thread.
        runOnUiThread(() -> {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(InstallationErrorDialog.newInstance(bundle, errorTitle, customErrorMsg, isRetryable, isTimeoutDialog),
                    "InstallationErrorDialog");
            try {
                // If the commit throws IllegalStateException, it is only logged, and no error
                // dialog appears.
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Could not open installation error dialog", e);
            }
        });
    }

    @Override
    public void onInstallationErrorDialogPositiveClick(final LapBundle bundle) {
        // Retry the installation
        mIsUpdateCheck = true;

        // A retry resends the same check-for-update action with the bundle carried by the dialog.
        Intent downloadServiceIntent = new Intent(SingleInstallActivity.this, BundleInstallationService.class);
        downloadServiceIntent.setAction("com.valvifen.android.lap.intent.action_check_for_bundle_update");
        downloadServiceIntent.putExtra("lap_bundle", bundle);
        startService(downloadServiceIntent);
    }

    /**
     * The negative and neutral buttons both leave the flow through the same ACTION_CLOSE
     * broadcast.
     */
    @Override
    public void onInstallationErrorDialogNegativeClick(final LapBundle bundle) {
        // Exit installation flow
        LocalBroadcastManager.getInstance(SingleInstallActivity.this).sendBroadcast(new Intent("com.valvifen.android.lap.ACTION_CLOSE"));
    }

    @Override
    public void onInstallationErrorDialogNeutralClick(LapBundle bundle) {
        // Exit installation flow
        LocalBroadcastManager.getInstance(SingleInstallActivity.this).sendBroadcast(new Intent("com.valvifen.android.lap.ACTION_CLOSE"));
    }

    @Override
    public void onUpdateRequiredDialogPositiveClick(LapBundle lapBundle) {
        // The installed bundle is reinstalled through the normal path; if none exists, the user
        // goes back to the wizard.
        LapBundle activeLapBundle = BundleProvider.getActiveLapBundle(this);
        if (activeLapBundle != null) {
            initializeBundle(activeLapBundle);
        } else {
            // Revert to the welcome / wizard screen
            Intent wizardIntent = new Intent(SingleInstallActivity.this, WizardActivity.class);
            // The wizard opens without a transition animation.
            wizardIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(wizardIntent);
        }
    }

    @Override
    public void onUpdateRequiredDialogNegativeClick() {
        // Exit the installation flow
        LocalBroadcastManager.getInstance(SingleInstallActivity.this).sendBroadcast(new Intent("com.valvifen.android.lap.ACTION_CLOSE"));
    }

    @Override
    public void onUpdateNotFoundDialogPositiveClick() {
        // Exit the installation flow
        LocalBroadcastManager.getInstance(SingleInstallActivity.this).sendBroadcast(new Intent("com.valvifen.android.lap.ACTION_CLOSE"));
    }
}
