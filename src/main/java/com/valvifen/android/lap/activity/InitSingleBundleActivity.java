/*
 * Installs or updates the single active bundle and then opens the manual viewer. onCreate picks
 * the custom or default API url. It then starts an update check built from the "configuration"
 * extra, or, for an active bundle that needs no update, opens ManualViewerActivity or an
 * UpdateRequiredDialog when the content database reports a version mismatch. The activity binds
 * BundleInstallationService and registers itself as listener once connected. The service's
 * callbacks then drive a tagged horizontal progress dialog, and failures raise an
 * InstallationErrorDialog. When the file download succeeds, the bundle is marked active and
 * persisted on an Rx io thread, and the version check is repeated before the viewer opens.
 */
package com.valvifen.android.lap.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.valvifen.android.lap.Constants;
import com.valvifen.android.lap.R;
import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.dialog.BaseDialogFragment;
import com.valvifen.android.lap.dialog.InstallationErrorDialog;
import com.valvifen.android.lap.dialog.LapProgressDialog;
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

public class InitSingleBundleActivity extends AppCompatActivity
        implements BundleInstallationService.BundleInstallationListener,
        InstallationErrorDialog.InstallationErrorDialogListener, UpdateRequiredDialog.UpdateRequiredDialogListener {

    private static final String LOG_TAG = "InitSingleBundle";

    /**
     * Taken from the "is_update_check" extra and forced to true on retry. It picks the
     * "Manual_Updated" analytics label over "Manual_Installed".
     */
    private boolean mIsUpdateCheck;

    /**
     * Stays null until onServiceConnected, which also registers this activity as the service's
     * listener.
     */
    private BundleInstallationService mBundleDownloadService;

    /**
     * Set only after bindService, so onDestroy unbinds only when a binding was made.
     */
    private boolean mIsServiceBound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String apiUrl = "";
        // The custom install url takes precedence over the default API url.
        if (PrefUtils.getIsCustomInstallEnabled(this)) {
            apiUrl = PrefUtils.getCustomInstallApiUrl(this);
        } else {
            apiUrl = PrefUtils.getApiUrl(this);
        }

        // Without a url, a close broadcast is sent, and the service is neither bound nor is the
        // layout set.
        if (TextUtils.isEmpty(apiUrl)) {
            Toast toast = Toast.makeText(this, "Api url not found. Clear app settings and try again...", Toast.LENGTH_LONG);
            toast.show();
            Intent intent = new Intent("com.valvifen.android.lap.ACTION_CLOSE");
            sendBroadcast(intent);
        } else {
            // Check if we are updating an existing installation or installing a new
            mIsUpdateCheck = getIntent() != null && getIntent().getBooleanExtra("is_update_check", false);

            // Get the active bundle
            LapBundle bundle = BundleProvider.getActiveLapBundle(this);

            // No active bundle means a fresh install from the intent's configuration.
            if (bundle == null) {
                if (getIntent() == null) {
                    throw new IllegalArgumentException("Unable to init bundle. Required intent not found");
                } else {
                    initializeBundleFromIntent(getIntent());
                }
            } else {

                if (mIsUpdateCheck) {
                    if (getIntent() == null) {
                        throw new IllegalArgumentException("Unable to init bundle. Required intent not found");
                    } else {
                        initializeBundleFromIntent(getIntent());
                    }
                } else {

                    ContentDatabaseHelper contentDbHelper = new ContentDatabaseHelper(this,
                            bundle.getContentDbName());

                    // A matching content database version opens the viewer directly with API syncs
                    // requested.
                    if (!contentDbHelper.hasVersionMismatch()) {
                        Intent manualViewerIntent = new Intent(this, ManualViewerActivity.class);
                        manualViewerIntent.putExtra("extra_perform_api_syncs", true);
                        startActivity(manualViewerIntent);
                    } else {
                        FragmentManager fm = this.getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        UpdateRequiredDialog dlg = UpdateRequiredDialog.newInstance(bundle);
                        ft.add(dlg, "UpdateRequiredDialog");
                        // commitAllowingStateLoss lets the dialog be added even after the activity
                        // state has been saved, at the cost of losing it on restore.
                        ft.commitAllowingStateLoss();
                    }
                }
            }

            // The service is bound in every branch once a url exists, including when the viewer
            // has already been started.
            Intent intent = new Intent(this, BundleInstallationService.class);
            bindService(intent, mDownloadServiceConnection, Context.BIND_AUTO_CREATE);
            mIsServiceBound = true;

            setContentView(R.layout.lap_activity_init_single_bundle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBundleDownloadService != null) {
            mBundleDownloadService.unregisterBundleDownloadListener(this);
        }
        // The service is only bound when an api url was found
        if (mIsServiceBound) {
            unbindService(mDownloadServiceConnection);
            mIsServiceBound = false;
        }
    }

    /**
     * A null parse result starts nothing, so no progress dialog appears.
     */
    private void initializeBundleFromIntent(Intent intent) {
        LapBundle lapBundle = parseBundleConfigurationFromIntent(intent);

        if (lapBundle != null) {
            initializeBundle(lapBundle);
        }
    }

    private void initializeBundle(LapBundle bundle) {
        showProgressDialog(R.string.lap_progress_initiating);
        // A blank number format hides the count text while only the initiating message is shown.
        setProgressDialogNumberFormat(" ");

        // Ask the installation service to check for a bundle update
        Intent intent = new Intent(this, BundleInstallationService.class);
        intent.setAction("com.valvifen.android.lap.intent.action_check_for_bundle_update");
        // The bundle travels as an extra, and the service acts on the update-check action.
        intent.putExtra("lap_bundle", bundle);
        startService(intent);
    }

    /**
     * Returns null when the extra is missing or empty, when the JSON is neither an object nor a
     * non-empty array, or when parsing throws. For an array, only the first element is used, so
     * [{"A":1},{"B":2}] yields {"A":1}. The token wraps that object with UserId and GenTime, and
     * the configuration keeps the bare object.
     */
    private LapBundle parseBundleConfigurationFromIntent(Intent intent) {
        try {
            final LapBundle bundle = new LapBundle();

            if (!intent.hasExtra("configuration") || TextUtils.isEmpty(intent.getStringExtra("configuration"))) {
                Log.e(LOG_TAG, "Required configuration intent extra not found");
                return null;
            }

            String payload = intent.getStringExtra("configuration");

            String userId = "";
            // The user id follows the same custom-install choice as the API url in onCreate.
            if (PrefUtils.getIsCustomInstallEnabled(this)) {
                userId = PrefUtils.getCustomInstallApiUserId(this);
            } else {
                userId = PrefUtils.getApiUserId(this);
            }

            // nextValue reads only the first JSON value in the payload, so a string or number here
            // leads to the null return below.
            Object jsonObject = new JSONTokener(payload).nextValue();

            JSONObject bundleConfiguration = null;
            if (jsonObject instanceof JSONObject) {
                bundleConfiguration = (JSONObject) jsonObject;
            } else if (jsonObject instanceof JSONArray && ((JSONArray) jsonObject).length() > 0) {
                bundleConfiguration = ((JSONArray) jsonObject).getJSONObject(0);
            }

            if (bundleConfiguration != null) {
                JSONObject fullConfiguration = new JSONObject();
                fullConfiguration.put("UserId", userId);

                // Locale.US keeps the digits ASCII on any device locale, and the UTC zone matches
                // the literal 'Z' suffix.
                SimpleDateFormat dfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                dfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

                fullConfiguration.put("GenTime", dfUTC.format(new Date()));
                fullConfiguration.put("ProductModelSettings", bundleConfiguration);

                bundle.setToken(fullConfiguration.toString());
                bundle.setConfiguration(bundleConfiguration.toString());

            } else {
                Log.e(LOG_TAG, "Could not find bundle configuration in array");
                return null;
            }

            return bundle;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to parse bundle configuration", e);
            return null;
        }
    }

    @Override
    public void onCheckForUpdateStart(LapBundle lapBundle) {
        setProgressDialogMessage(R.string.lap_progress_initiating);
    }

    @Override
    public void onCheckForUpdateSuccess(LapBundle lapBundle) {
    }

    @Override
    public void onCheckForUpdateFailure(LapBundle lapBundle, String errorMessage) {
        // An error code of 0 selects the server-error dialog, which offers retry.
        showInstallationErrorDialog(lapBundle, errorMessage, 0);
    }

    @Override
    public void onDownloadBundleStart(LapBundle lapBundle) {
        setProgressDialogMessage(R.string.lap_progress_downloading);
        setProgressDialogNumberFormat("%1d/%2d MB");
    }

    @Override
    public void onDownloadBundleProgress(LapBundle bundle, long bytesTotal, long bytesDownloaded) {
        // Get the progress in MB
        int mbDownloaded = (int) (bytesDownloaded / (1024 * 1024));
        int mbTotal = (int) (bytesTotal / (1024 * 1024));
        setProgressDialogProgress(mbDownloaded, mbTotal);
    }

    @Override
    public void onDownloadBundleSuccess(LapBundle lapBundle) {
    }

    @Override
    public void onDownloadBundleFailure(LapBundle lapBundle) {
        showInstallationErrorDialog(lapBundle, null, 0);
    }

    @Override
    public void onUnzipBundleStart(LapBundle lapBundle) {
        setProgressDialogMessage(R.string.lap_progress_installing);
        setProgressDialogNumberFormat("%1d/%2d files");
    }

    @Override
    public void onUnzipBundleProgress(LapBundle lapBundle, int numFilesInZip, int numFilesUnzipped) {
        setProgressDialogProgress(numFilesUnzipped, numFilesInZip);
    }

    @Override
    public void onUnzipBundleSuccess(LapBundle lapBundle) {
    }

    @Override
    public void onFilesDownloadProgress(LapBundle lapBundle, int total, int current) {
        setProgressDialogProgress(current, total);
    }

    @Override
    public void onUnzipBundleFailure(LapBundle lapBundle) {
        // A non-zero code selects the installation-error dialog without retry and shows this code
        // in its message.
        showInstallationErrorDialog(lapBundle, null, Constants.Installation.ERROR_CODE_UNZIP);
    }

    @Override
    public void onInitContentDatabaseStart(LapBundle lapBundle) {

    }

    @Override
    public void onInitContentDatabaseSuccess(LapBundle lapBundle) {
    }

    @Override
    public void onInitContentDatabaseFailure(LapBundle lapBundle) {
        showInstallationErrorDialog(lapBundle, null, Constants.Installation.ERROR_CODE_DATABASE);
    }

    @Override
    public void onDownloadFilesStart(LapBundle lapBundle) {
        Log.d(LOG_TAG, "onDownloadFilesStart");
    }

    @Override
    public void onDownloadFilesFailure(LapBundle lapBundle) {
        Log.d(LOG_TAG, "onDownloadFilesFailure");
        showInstallationErrorDialog(lapBundle, null, Constants.Installation.ERROR_CODE_DOWNLOAD_FILES);
    }

    @Override
    public void onDownloadFilesSuccess(LapBundle lapBundle) {
        Log.d(LOG_TAG, "onDownloadFilesSuccess");
        // Reports completion before the bundle is persisted below.
        setProgressDialogMessage(R.string.lap_progress_installed);

        // Send ga event...
        Intent gaIntent = new Intent("com.valvifen.android.lap.ACTION_GA_TRACKER_EVENT");
        String label = "Manual_Installed";
        if (mIsUpdateCheck) {
            label = "Manual_Updated";
        }
        gaIntent.putExtra("com.valvifen.android.lap.category", "App_Event");
        gaIntent.putExtra("com.valvifen.android.lap.action", label);
        gaIntent.putExtra("com.valvifen.android.lap.label", lapBundle.getConfiguration());
        sendBroadcast(gaIntent);

        // Bundle is installed. Mark as active and persist to database.
        BundleProvider.clearActiveBundleCache();
        lapBundle.setIsActive(true);
        // Work runs on the io scheduler, and the callbacks are observed on the main thread, so
        // onCompleted can add fragments and start activities directly.
        lapBundle.persistBundleToDatabase(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Uri>() {
            // The version check runs only after the bundle row is persisted; a persistence error
            // reaches onError, which shows the installation error dialog.
            @Override
            public void onCompleted() {
                ContentDatabaseHelper contentDbHelper = new ContentDatabaseHelper(
                        InitSingleBundleActivity.this, lapBundle.getContentDbName());

                if (!contentDbHelper.hasVersionMismatch()) {
                    Intent intent = new Intent();
                    intent.setClass(InitSingleBundleActivity.this, ManualViewerActivity.class);
                    intent.putExtra("extra_perform_api_syncs", true);
                    startActivity(intent);
                } else {
                    FragmentManager fm = InitSingleBundleActivity.this.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    UpdateRequiredDialog dlg = UpdateRequiredDialog.newInstance(lapBundle);
                    ft.add(dlg, "UpdateRequiredDialog");
                    ft.commitAllowingStateLoss();
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(LOG_TAG, "Unable to persist bundle", e);
                showInstallationErrorDialog(lapBundle, null, Constants.Installation.ERROR_CODE_DATABASE);
            }

            @Override
            public void onNext(Uri uri) {
                // do nothing
            }
        });
    }

  @Override
    public void onDeletedBundleSuccess(LapBundle lapBundle) {
    }

    @Override
    public void onDeletedBundleFailure(LapBundle lapBundle) {
    }

    /**
     * The cast in onServiceConnected expects the binder to be the service's own
     * BundleInstallationBinder. onServiceDisconnected unregisters but keeps the service reference.
     */
    private ServiceConnection mDownloadServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBundleDownloadService = ((BundleInstallationService.BundleInstallationBinder) service).getService();
            mBundleDownloadService.registerBundleDownloadListener(InitSingleBundleActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mBundleDownloadService != null) {
                mBundleDownloadService.unregisterBundleDownloadListener(InitSingleBundleActivity.this);
            }
        }
    };

    /**
     * The "LapProgressDialog" tag is the key that getProgressDialog uses to find this fragment
     * again.
     */
    private void showProgressDialog(int messageStringId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        LapProgressDialog progressDialogFragment = LapProgressDialog.newInstance(getText(messageStringId), false, ProgressDialog.STYLE_HORIZONTAL);
        ft.add(progressDialogFragment, "LapProgressDialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Returns null when the fragment is absent or its dialog does not exist yet, so every caller
     * checks for null. The casts expect the fragment to be a BaseDialogFragment holding a
     * ProgressDialog.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog dlg = null;

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("LapProgressDialog");
        if (fragment != null) {
            dlg = (ProgressDialog) ((BaseDialogFragment)fragment).getDialog();
        }

        return dlg;
    }

    private void setProgressDialogMessage(final int messageStringId) {
        // Posted to the UI thread, unlike the format and progress setters below, which run on the
        // caller's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialog dlg = getProgressDialog();

                if (dlg != null) {
                    dlg.setMessage(getText(messageStringId));
                }
            }
        });
    }

    private void setProgressDialogNumberFormat(String format) {
        ProgressDialog dlg = getProgressDialog();

        if (dlg != null) {
            dlg.setProgressNumberFormat(format);
        }
    }

    private void setProgressDialogProgress(long progress, long max) {
        ProgressDialog dlg = getProgressDialog();

        if (dlg != null) {
            // Both values are truncated to int before they reach the dialog.
            dlg.setMax((int)max);
            dlg.setProgress((int)progress);
        }
    }

    private void showInstallationErrorDialog(final LapBundle lapBundle, String message, int errorCode) {
        final String title;
        final String body;
        final boolean showRetryButton;
        // Any positive code gives the installation title and a message formatted with that code,
        // with no retry. Otherwise the server title is used with the given message, or the default
        // one when it is null, and retry is offered.
        if (errorCode > 0) {
            title = getResources().getString(R.string.lap_installation_error_title);
            body = String.format(getResources().getString(R.string.lap_installation_error_message), errorCode);
            showRetryButton = false;
        } else {
            title = (String)getText(R.string.lap_server_error_title);
            if (message == null) {
                message = (String)getText(R.string.lap_server_error_message);
            }

            body = message;
            showRetryButton = true;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is added on the UI thread, so callers on any thread can use this
                // method.
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                InstallationErrorDialog dlg = InstallationErrorDialog.newInstance(lapBundle, title, body, showRetryButton, false);
                ft.add(dlg, "InstallationErrorDialog");
                ft.commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onInstallationErrorDialogPositiveClick(LapBundle lapBundle) { //Retry
        // From here on, a later success is reported as an update.
        mIsUpdateCheck = true; // Treated as an update from now on

        Intent intent = new Intent(this, BundleInstallationService.class);
        intent.setAction("com.valvifen.android.lap.intent.action_check_for_bundle_update");
        intent.putExtra("lap_bundle", lapBundle);
        startService(intent);
    }

    @Override
    public void onInstallationErrorDialogNegativeClick(LapBundle lapBundle) { //Cancel
        // Cancel ends the flow through the same close broadcast used elsewhere in this activity.
        Intent intent = new Intent("com.valvifen.android.lap.ACTION_CLOSE");
        sendBroadcast(intent);
    }

    @Override
    public void onInstallationErrorDialogNeutralClick(LapBundle lapBundle) { //This is 'cancel'
        Intent intent = new Intent("com.valvifen.android.lap.ACTION_CLOSE");
        sendBroadcast(intent);
    }

    @Override
    public void onUpdateRequiredDialogPositiveClick(LapBundle lapBundle) {
        // check if there is active bundle and then use it to check for updates otherwise
        // send the user the whole config panel.
        LapBundle bundle = BundleProvider.getActiveLapBundle(this);
        // An active bundle reruns the update check with a new progress dialog. Otherwise the
        // wizard opens without a transition animation.
        if (bundle != null) {
            initializeBundle(bundle);
        } else {

            Intent onboardingIntent = new Intent(this, WizardActivity.class);
            onboardingIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(onboardingIntent);
        }
    }

    @Override
    public void onUpdateRequiredDialogNegativeClick() {
        // Declining the required update closes the flow.
        Intent intent = new Intent("com.valvifen.android.lap.ACTION_CLOSE");
        sendBroadcast(intent);
    }

}
