/*
 * Takes a bundle through a chain of install steps: check for update, download, unzip, initialize
 * the content database and download external files, with delete as a separate step. Start intents
 * and internal follow-up steps become messages on one background HandlerThread, whose handler
 * starts a step by calling a helper. Helpers report back through the listener methods this service
 * overrides. Each success queues the next step's message carrying the LapBundle, so one bundle's
 * steps run in order. Helper-reported failures reset the bundle to not installed and save it, and
 * each event is relayed to clients registered through the Binder.
 */
package com.valvifen.android.lap.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.valvifen.android.lap.Constants;
import com.valvifen.android.lap.helper.BundleContentDatabaseHelper;
import com.valvifen.android.lap.helper.BundleDownloadHelper;
import com.valvifen.android.lap.helper.BundleFilesDownloadHelper;
import com.valvifen.android.lap.helper.BundleUnzipHelper;
import com.valvifen.android.lap.model.LapBundle;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.schedulers.Schedulers;

public class BundleInstallationService extends Service implements BundleDownloadHelper.BundleDownloadListener, BundleUnzipHelper.BundleUnzipListener, BundleContentDatabaseHelper.BundleContentDatabaseListener, BundleFilesDownloadHelper.FilesDownloadListener {

    private static final String LOG_TAG = "BundleInstallService";

    private final BundleInstallationBinder mBundleInstallationBinder = new BundleInstallationBinder();
    /**
     * Keyed by listener class name, so there is one listener per class and a later registration of
     * the same class replaces the earlier one. The map is concurrent because the handler thread
     * and the persistence callbacks iterate it while clients register.
     */
    private final ConcurrentHashMap<String, BundleInstallationListener> mListeners = new ConcurrentHashMap<>();

    private BundleDownloadHelper mBundleDownloadHelper;
    private BundleUnzipHelper mBundleUnzipHelper;
    private BundleContentDatabaseHelper mBundleContentDatabaseHelper;
    private BundleFilesDownloadHelper mFilesDownloadHelper;

    private InstallationHandler mInstallationHandler;


    public BundleInstallationService() {
    }


    @Override
    public void onCreate() {
        // Each helper is given this service as its listener, so helper results come back to the
        // overridden callbacks below.
        mBundleDownloadHelper = new BundleDownloadHelper(this);
        mBundleDownloadHelper.setBundleDownloadListener(this);

        mBundleUnzipHelper = new BundleUnzipHelper(this);
        mBundleUnzipHelper.setBundleUnzipListener(this);

        mBundleContentDatabaseHelper = new BundleContentDatabaseHelper(this);
        mBundleContentDatabaseHelper.setBundleUnzipListener(this);

        mFilesDownloadHelper = new BundleFilesDownloadHelper(this);
        mFilesDownloadHelper.setFilesDownloadListener(this);

        // One background thread runs every step in turn. A step that starts asynchronous work
        // returns at once, and the next step is queued only when that work reports success.
        HandlerThread mInstallationThread = new HandlerThread("BundleInstallationHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        mInstallationThread.start();
        mInstallationHandler = new InstallationHandler(mInstallationThread.getLooper());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Message message = mInstallationHandler.obtainMessage();

        // Each action maps to one handler step, and an unknown action throws before anything is
        // queued. The extras must hold a LapBundle under lap_bundle; the unzip step also needs
        // zip_path and destination_path.
        switch (intent.getAction()) {
            case "com.valvifen.android.lap.intent.action_check_for_bundle_update":
                message.what = InstallationHandler.WHAT_CHECK_FOR_UPDATE;
                break;
            case "com.valvifen.android.lap.intent.action_download_bundle":
                message.what = InstallationHandler.WHAT_DOWNLOAD_BUNDLE;
                break;
            case "com.valvifen.android.lap.intent.action_unzip_bundle":
                message.what = InstallationHandler.WHAT_UNZIP_BUNDLE;
                break;
            case "com.valvifen.android.lap.intent.action_init_content_database":
                message.what = InstallationHandler.WHAT_INIT_CONTENT_DATABASE;
                break;
            case "com.valvifen.android.lap.intent.action_download_files":
                message.what = InstallationHandler.WHAT_DOWNLOAD_FILES;
                break;
            case "com.valvifen.android.lap.intent.action_delete_bundle":
                message.what = InstallationHandler.WHAT_DELETE_BUNDLE;
                break;
            default:
                throw new IllegalArgumentException("Unknown intent action");
        }

        message.setData(intent.getExtras());
        message.arg1 = startId;
        mInstallationHandler.sendMessage(message);
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        // Quitting the looper drops pending steps, so a bundle partway through the chain keeps
        // whatever status was last saved.
        mInstallationHandler.getLooper().quit();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBundleInstallationBinder;
    }


    public void registerBundleDownloadListener(BundleInstallationListener listener) {
        mListeners.put(listener.getClass().getName(), listener);
    }


    public void unregisterBundleDownloadListener(BundleInstallationListener listener) {
        mListeners.remove(listener.getClass().getName());
    }


    @Override
    public void onCheckForUpdateFailure(LapBundle bundle, String errorMessage) {
        // Resets the status and saves it in the background without observing the result. Listeners
        // are told at once, before the save finishes.
        bundle.setInstallationStatus(Constants.Installation.STATUS_NOT_INSTALLED);
        bundle.persistBundleToDatabase(this).subscribeOn(Schedulers.io()).subscribe();

        for (BundleInstallationListener listener : mListeners.values()) {
            listener.onCheckForUpdateFailure(bundle, errorMessage);
        }
    }


    @Override
    public void onCheckForUpdateSuccess(final LapBundle lapBundle, JSONObject result) {

        try {
            // getString throws if fileId is absent, which the catch below reports as a failure. An
            // empty value is reported the same way, and neither case saves anything.
            String fileId = result.getString("fileId");
            if (TextUtils.isEmpty(fileId)) {
                for (BundleInstallationListener listener : mListeners.values()) {
                    listener.onCheckForUpdateFailure(lapBundle, null);
                }
                return;
            }

            // The key is fileId without its last extension: "abc.v2.zip" gives "abc.v2" and "abc"
            // stays "abc". The key later names the bundle folder and the content database file.
            if (fileId.contains("."))
                lapBundle.setKey(fileId.substring(0, fileId.lastIndexOf('.')));
            else
                lapBundle.setKey(fileId);

            // Rejects keys that would resolve outside lap/bundles, such as "../x", before the
            // bundle is saved.
            File bundlesRoot = new File(new File(getFilesDir(), "lap"), "bundles");
            if (!isWithinDirectory(bundlesRoot, new File(bundlesRoot, lapBundle.getKey()))) {
                for (BundleInstallationListener listener : mListeners.values()) {
                    listener.onCheckForUpdateFailure(lapBundle, null);
                }
                return;
            }

            lapBundle.setFileId(fileId);
            // productInformation must be a JSON object and updateAvailable a boolean; if either is
            // missing, the code throws into the catch. Status becomes installing only when an
            // update is available, and otherwise keeps its current value.
            lapBundle.setProductInformation(result.getJSONObject("productInformation").toString());
            lapBundle.setIsUpdateAvailable(result.getBoolean("updateAvailable"));
            if (lapBundle.getIsUpdateAvailable())
                lapBundle.setInstallationStatus(Constants.Installation.STATUS_INSTALLING);

            // Listeners hear of success only after the save completes, and the download step is
            // queued from there. No observeOn is applied, so this Subscriber runs on the thread
            // where the save completes; sending the message hands the next step back to the
            // handler thread.
            lapBundle.persistBundleToDatabase(this).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Uri>() {
                @Override
                public void onCompleted() {
                    for (BundleInstallationListener listener : mListeners.values()) {
                        listener.onCheckForUpdateSuccess(lapBundle);
                    }

                    if (lapBundle.getIsUpdateAvailable()) {
                        // Start download of bundle
                        Bundle messageData = new Bundle();
                        messageData.putParcelable("lap_bundle", lapBundle);
                        Message downloadBundleMessage = mInstallationHandler.obtainMessage(InstallationHandler.WHAT_DOWNLOAD_BUNDLE);
                        downloadBundleMessage.setData(messageData);
                        mInstallationHandler.sendMessage(downloadBundleMessage);
                    }
                }

                @Override
                public void onError(Throwable e) {

                    // A failed save is reported as a check failure with a null message, and the
                    // status is left as it was.
                    for (BundleInstallationListener listener : mListeners.values()) {
                        listener.onCheckForUpdateFailure(lapBundle, null);
                    }
                }

                @Override
                public void onNext(Uri uri) {

                }
            });

        } catch (JSONException e) {
            // Unable to read update data
            for (BundleInstallationListener listener : mListeners.values()) {
                listener.onCheckForUpdateFailure(lapBundle, null);
            }
        }
    }


    @Override
    public void onDownloadBundleProgress(LapBundle lapBundle, long total, long downloaded) {
        // Progress events are relayed unchanged, without touching the bundle or the database.
        for (BundleInstallationListener listener : mListeners.values()) {
            listener.onDownloadBundleProgress(lapBundle, total, downloaded);
        }
    }


    @Override
    public void onDownloadBundleFailure(LapBundle lapBundle) {
        lapBundle.setInstallationStatus(Constants.Installation.STATUS_NOT_INSTALLED);
        lapBundle.persistBundleToDatabase(this).subscribeOn(Schedulers.io()).subscribe();

        for (BundleInstallationListener listener : mListeners.values()) {
            listener.onDownloadBundleFailure(lapBundle);
        }
    }


    @Override
    public void onDownloadBundleSuccess(LapBundle lapBundle, String downloadedBundlePath) {
        // The destination is files/lap/bundles/<key>. The containment check from the update step
        // runs again here, and a path that fails it is treated as a download failure, which resets
        // the status.
        File filesDirectory = getFilesDir();
        File lapRootDirectory = new File(filesDirectory, "lap");
        File bundlesRootDirectory = new File(lapRootDirectory, "bundles");
        File bundleDirectory = new File(bundlesRootDirectory, lapBundle.getKey());

        if (!isWithinDirectory(bundlesRootDirectory, bundleDirectory)) {
            onDownloadBundleFailure(lapBundle);
            return;
        }

        for (BundleInstallationListener listener : mListeners.values()) {
            listener.onDownloadBundleSuccess(lapBundle);
        }

        // Report the successful download
        lapBundle.executeBundleDownloadSuccessRequest(this, null);

        // The unzip step reads zip_path and destination_path from this message, so both must be
        // set along with the bundle.
        Message unzipBundleMessage = mInstallationHandler.obtainMessage(InstallationHandler.WHAT_UNZIP_BUNDLE);
        Bundle messageData = new Bundle();
        messageData.putParcelable("lap_bundle", lapBundle);
        messageData.putString("zip_path", downloadedBundlePath);
        messageData.putString("destination_path", bundleDirectory.getAbsolutePath());
        unzipBundleMessage.setData(messageData);

        mInstallationHandler.sendMessage(unzipBundleMessage);
    }


    @Override
    public void onUnzipBundleProgress(LapBundle lapBundle, int totalCount, int unzippedCount) {
        for (BundleInstallationListener listener : mListeners.values()) {
            listener.onUnzipBundleProgress(lapBundle, totalCount, unzippedCount);
        }
    }


    @Override
    public void onUnzipBundleSuccess(final LapBundle lapBundle, String destinationPath) {

        // Records where the files now live and names the content database after the key, e.g. key
        // "abc.v2" gives "abc.v2.db". The next step starts only after this is saved.
        lapBundle.setInstallationPath(destinationPath);
        lapBundle.setContentDbName(lapBundle.getKey() + ".db");

        lapBundle.persistBundleToDatabase(BundleInstallationService.this).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Uri>() {
            @Override
            public void onCompleted() {
                for (BundleInstallationListener listener : mListeners.values()) {
                    listener.onUnzipBundleSuccess(lapBundle);
                }

                // Start init content database
                Message unzipDatabaseMessage = mInstallationHandler.obtainMessage(InstallationHandler.WHAT_INIT_CONTENT_DATABASE);
                Bundle messageData = new Bundle();
                messageData.putParcelable("lap_bundle", lapBundle);
                unzipDatabaseMessage.setData(messageData);

                mInstallationHandler.sendMessage(unzipDatabaseMessage);
            }

            @Override
            public void onError(Throwable e) {
                // A failed save is reported to listeners as an unzip failure, and the status is
                // left as it was.
                for (BundleInstallationListener listener : mListeners.values()) {
                    listener.onUnzipBundleFailure(lapBundle);
                }
            }

            @Override
            public void onNext(Uri uri) {

            }
        });
    }


    @Override
    public void onUnzipBundleFailure(LapBundle lapBundle) {
        lapBundle.setInstallationStatus(Constants.Installation.STATUS_NOT_INSTALLED);
        lapBundle.persistBundleToDatabase(this).subscribeOn(Schedulers.io()).subscribe();

        for (BundleInstallationListener listener : mListeners.values()) {
            listener.onUnzipBundleFailure(lapBundle);
        }
    }


    /**
     * Nothing is saved at this point; success goes straight on to queue the external files step.
     */
    @Override
    public void onInitContentDatabaseSuccess(final LapBundle lapBundle) {
        for (BundleInstallationListener listener : mListeners.values()) {
            listener.onInitContentDatabaseSuccess(lapBundle);
        }

        // Start download of external files
        Message downloadFileMessage = mInstallationHandler.obtainMessage(InstallationHandler.WHAT_DOWNLOAD_FILES);
        Bundle messageData = new Bundle();
        messageData.putParcelable("lap_bundle", lapBundle);
        downloadFileMessage.setData(messageData);
        mInstallationHandler.sendMessage(downloadFileMessage);
    }


    @Override
    public void onInitContentDatabaseFailure(LapBundle lapBundle) {
        lapBundle.setInstallationStatus(Constants.Installation.STATUS_NOT_INSTALLED);
        lapBundle.persistBundleToDatabase(this).subscribeOn(Schedulers.io()).subscribe();

        for (BundleInstallationListener listener : mListeners.values()) {
            listener.onInitContentDatabaseFailure(lapBundle);
        }
    }


    @Override
    public void onFilesDownloadFailure(LapBundle lapBundle) {
        lapBundle.setInstallationStatus(Constants.Installation.STATUS_NOT_INSTALLED);
        lapBundle.persistBundleToDatabase(this).subscribeOn(Schedulers.io()).subscribe();

        for (BundleInstallationListener listener : mListeners.values()) {
            listener.onDownloadFilesFailure(lapBundle);
        }
    }


    @Override
    public void onFilesDownloadSuccess(final LapBundle lapBundle) {
        // As the final step, this marks the bundle installed, stamps the update time and clears
        // the update and includeImages flags. Listeners hear of success only after the save, and a
        // failed save is reported as a files download failure.
        lapBundle.setInstallationStatus(Constants.Installation.STATUS_INSTALLED);
        lapBundle.setUpdatedDate(new Date());
        lapBundle.setIncludeImages(false);
        lapBundle.setIsUpdateAvailable(false);
        lapBundle.persistBundleToDatabase(this).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Uri>() {
            @Override
            public void onCompleted() {
                for (BundleInstallationListener listener : mListeners.values()) {
                    listener.onDownloadFilesSuccess(lapBundle);
                }
            }

            @Override
            public void onError(Throwable e) {
                for (BundleInstallationListener listener : mListeners.values()) {
                    listener.onDownloadFilesFailure(lapBundle);
                }
            }

            @Override
            public void onNext(Uri uri) {

            }
        });
    }


    @Override
    public void onFilesDownloadProgress(LapBundle lapBundle, int total, int downloaded) {
        for (BundleInstallationListener listener : mListeners.values()) {
            listener.onFilesDownloadProgress(lapBundle, total, downloaded);
        }
    }


    /**
     * Compares canonical paths, which resolve ".." segments, and appends a separator so only true
     * descendants match. With base /x/bundles, key "a" gives /x/bundles/a (true) and key "../a"
     * gives /x/a (false). A sibling /x/bundles2 fails the prefix /x/bundles/, and an empty key
     * resolves to the base itself (false). An IOException counts as outside.
     */
    private static boolean isWithinDirectory(File directory, File file) {
        try {
            String basePath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Hands back the service object, so clients bound in the same process call register and
     * unregister directly.
     */
    public class BundleInstallationBinder extends Binder {
        public BundleInstallationService getService() {
            return BundleInstallationService.this;
        }
    }


    /**
     * Every step except delete gets a Start callback on the handler thread before its helper is
     * called. A step ends in its Success or Failure callback, and the two progress callbacks are
     * relayed from the helpers as they arrive.
     */
    public interface BundleInstallationListener {

        void onCheckForUpdateStart(LapBundle lapBundle);

        void onCheckForUpdateSuccess(LapBundle lapBundle);

        void onCheckForUpdateFailure(LapBundle lapBundle, String errorMessage);

        void onDownloadBundleStart(LapBundle lapBundle);

        void onDownloadBundleProgress(LapBundle lapBundle, long total, long downloaded);

        void onDownloadBundleSuccess(LapBundle lapBundle);

        void onDownloadBundleFailure(LapBundle lapBundle);

        void onUnzipBundleStart(LapBundle lapBundle);

        void onUnzipBundleSuccess(LapBundle lapBundle);

        void onUnzipBundleProgress(LapBundle lapBundle, int totalCount, int unzippedCount);

        void onUnzipBundleFailure(LapBundle lapBundle);

        void onInitContentDatabaseStart(LapBundle lapBundle);

        void onInitContentDatabaseSuccess(LapBundle lapBundle);

        void onInitContentDatabaseFailure(LapBundle lapBundle);

        void onDownloadFilesStart(LapBundle lapBundle);

        void onFilesDownloadProgress(LapBundle lapBundle, int total, int downloaded);

        void onDownloadFilesSuccess(LapBundle lapBundle);

        void onDownloadFilesFailure(LapBundle lapBundle);

        void onDeletedBundleSuccess(LapBundle lapBundle);

        void onDeletedBundleFailure(LapBundle lapBundle);
    }


    private final class InstallationHandler extends Handler {

        /**
         * These values are only matched in handleMessage; the order steps run in follows message
         * arrival, not these numbers.
         */
        private static final int WHAT_CHECK_FOR_UPDATE = 0;
        private static final int WHAT_DOWNLOAD_BUNDLE = 1;
        private static final int WHAT_UNZIP_BUNDLE = 2;
        private static final int WHAT_INIT_CONTENT_DATABASE = 3;
        private static final int WHAT_DOWNLOAD_FILES = 4;
        private static final int WHAT_DELETE_BUNDLE = 5;


        public InstallationHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {
            Bundle messageData = msg.getData();
            // Every step, delete included, needs a LapBundle under lap_bundle. The exception
            // thrown when it is missing is not caught in this class.
            LapBundle lapBundle = messageData.getParcelable("lap_bundle");

            if (lapBundle == null) {
                throw new IllegalArgumentException("Unable to handle download message. LapBundle was null");
            }

            switch (msg.what) {
                case WHAT_CHECK_FOR_UPDATE:

                    for (BundleInstallationListener listener : mListeners.values()) {
                        listener.onCheckForUpdateStart(lapBundle);
                    }

                    // The callback comes from the download helper, whose listener is this service.
                    lapBundle.executeCheckForUpdateRequest(BundleInstallationService.this,
                            mBundleDownloadHelper.createCheckForUpdateCallback(lapBundle));

                    break;
                case WHAT_DOWNLOAD_BUNDLE:
                    for (BundleInstallationListener listener : mListeners.values()) {
                        listener.onDownloadBundleStart(lapBundle);
                    }
                    lapBundle.executeBundleDownloadRequest(BundleInstallationService.this,
                            mBundleDownloadHelper.createBundleDownloadCompleteListener(lapBundle));
                    break;
                case WHAT_UNZIP_BUNDLE:
                    for (BundleInstallationListener listener : mListeners.values()) {
                        listener.onUnzipBundleStart(lapBundle);
                    }

                    String sourcePath = messageData.getString("zip_path");
                    String destinationPath = messageData.getString("destination_path");
                    // Both paths come from the message that onDownloadBundleSuccess built.
                    mBundleUnzipHelper.unzipBundle(lapBundle, sourcePath, destinationPath);
                    break;
                case WHAT_INIT_CONTENT_DATABASE:
                    for (BundleInstallationListener listener : mListeners.values()) {
                        listener.onInitContentDatabaseStart(lapBundle);
                    }

                    mBundleContentDatabaseHelper.initializeContentDatabase(lapBundle);
                    break;
                case WHAT_DOWNLOAD_FILES:
                    for (BundleInstallationListener listener : mListeners.values()) {
                        listener.onDownloadFilesStart(lapBundle);
                    }

                    mFilesDownloadHelper.downloadExternalFiles(lapBundle);
                    break;
                case WHAT_DELETE_BUNDLE:
                    // Runs synchronously on the handler thread, and the boolean result picks the
                    // success or failure event.
                    if (lapBundle.deleteBundle(BundleInstallationService.this)) {
                        for (BundleInstallationListener listener : mListeners.values()) {
                            listener.onDeletedBundleSuccess(lapBundle);
                        }
                    } else {
                        for (BundleInstallationListener listener : mListeners.values()) {
                            listener.onDeletedBundleFailure(lapBundle);
                        }
                    }
                    break;
                default:
                    // Unknown what values are ignored, after the bundle check above has already
                    // run.
                    break;
            }
        }
    }
}
