package com.valvifen.android.lap.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.valvifen.android.lap.Constants;
import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.provider.BundleProviderMetaData;
import com.valvifen.android.lap.utils.PrefUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

/**
 * The container that represents a LAP Bundle. It is stored via the {@see BundleProvider} and records the information
 * about the bundle as a whole. For more information about a specific bundles structure and content see
 * {@see ContentDatabaseHelper} and {@see BundleProvider}.
 */
public class LapBundle implements Parcelable {

    private static final String LOG_TAG = "LapBundle";

    /**
     * A simple identifier of the bundle. It is used as the name of the directory the bundle resides in.
     */
    private String mKey;
    /**
     * The authorization token that will be sent via HTTP header when communicating with the LAP Backend.
     */
    private String mToken;
    /**
     * The current installation status of the bundle. Should be one of
     * {@see BundleProviderMetaData.BundleTableMetaData.InstallationStatuses}
     */
    private int mInstallationStatus;
    /**
     * The installation path of the bundle.
     */
    private String mInstallationPath;
    /**
     * Whether or not images should be included in this bundle.
     */
    private boolean mIncludeImages = true;
    /**
     * The ID of the bundle file to download.
     */
    private String mFileId;
    /**
     * Whether or not an update with a newer file ID is available.
     */
    private boolean mIsUpdateAvailable;
    /**
     * The last time the bundle was updated.
     */
    private Date mUpdatedDate;
    /**
     * The JSON representation of the configuration as received from the LAP Backend.
     */
    private String mConfiguration;
    /**
     * The JSON representation of the Product Information as received from the LAP Backend.
     */
    private String mProductInformation;
    /**
     * The current database name (internal file name).
     */
    private String mContentDbName;
    /**
     * Whether or not this bundle is currently active.
     */
    private boolean mIsActive;

    public LapBundle() {
    }

    public LapBundle(Cursor cursor) {
        readFromCursor(cursor);
    }

    public LapBundle(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Extracts and returns the property with the provided name from the token JSON.
     */
    public String getTokenProperty(String propertyName) {
        // Returns null when the token is not valid JSON, lacks a ProductModelSettings object, or
        // that object lacks the property. A null token also ends in null, checked before parsing.
        if (mToken == null) {
            return null;
        }
        try {
            JSONObject tokenJson = new JSONObject(mToken);
            JSONObject productModelSettings = tokenJson.getJSONObject("ProductModelSettings");
            return productModelSettings.getString(propertyName);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to parse token json", e);
        }

        return null;
    }

    public void setIsActive(boolean isActive) {
        mIsActive = isActive;
    }

    public boolean getIsActive() {
        return mIsActive;
    }

    public void setUpdatedDate(Date updatedDate) {
        mUpdatedDate = updatedDate;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public void setInstallationStatus(int installationStatus) {
        mInstallationStatus = installationStatus;
    }

    public int getInstallationStatus() {
        return mInstallationStatus;
    }

    public void setInstallationPath(String installationPath) {
        mInstallationPath = installationPath;
    }

    public String getInstallationPath() {
        return mInstallationPath;
    }

    public void setIncludeImages(boolean includeImages) {
        mIncludeImages = includeImages;
    }

    public boolean getIncludeImages() {
        return mIncludeImages;
    }

    public void setFileId(String fileId) {
        mFileId = fileId;
    }

    public String getFileId() {
        return mFileId;
    }

    public void setIsUpdateAvailable(boolean isUpdateAvailable) {
        mIsUpdateAvailable = isUpdateAvailable;
    }

    public boolean getIsUpdateAvailable() {
        return mIsUpdateAvailable;
    }

    public void setConfiguration(String configuration) {
        mConfiguration = configuration;
    }

    public String getConfiguration() {
        return mConfiguration;
    }

    public void setProductInformation(String productInformation) {
        mProductInformation = productInformation;
    }

    public String getProductInformation() {
        return mProductInformation;
    }

    public void setContentDbName(String contentDbName) {
        mContentDbName = contentDbName;
    }

    public String getContentDbName() {
        return mContentDbName;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mKey);
        out.writeString(mToken);
        out.writeInt(mInstallationStatus);
        out.writeString(mInstallationPath);
        out.writeInt(mIncludeImages ? 1 : 0);
        out.writeString(mFileId);
        out.writeInt(mIsUpdateAvailable ? 1 : 0);
        out.writeString(mConfiguration);
        out.writeString(mProductInformation);
        out.writeString(mContentDbName);
        out.writeInt(mIsActive ? 1 : 0);
        // A null date is written as 0, and both readers treat any value of 0 or below as "no
        // date", so a date at or before the epoch does not survive a round trip.
        out.writeLong(mUpdatedDate != null ? mUpdatedDate.getTime() : 0);
    }

    public static final Parcelable.Creator<LapBundle> CREATOR = new Parcelable.Creator<LapBundle>() {
        public LapBundle createFromParcel(Parcel in) {
            return new LapBundle(in);
        }

        public LapBundle[] newArray(int size) {
            return new LapBundle[size];
        }
    };

    /**
     * Fields must be read in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field in one method without the other shifts every later value.
     */
    private void readFromParcel(Parcel in) {
        mKey = in.readString();
        mToken = in.readString();
        mInstallationStatus = in.readInt();
        mInstallationPath = in.readString();
        // Booleans travel as ints, 1 for true and anything else for false, matching the 1/0
        // written above.
        mIncludeImages = in.readInt() == 1;
        mFileId = in.readString();
        mIsUpdateAvailable = in.readInt() == 1;
        mConfiguration = in.readString();
        mProductInformation = in.readString();
        mContentDbName = in.readString();
        mIsActive = in.readInt() == 1;
        long updatedDateLong = in.readLong();
        // Only positive values become a Date; otherwise mUpdatedDate keeps its current value,
        // which is null for a freshly constructed bundle.
        if (updatedDateLong > 0) {
            mUpdatedDate = new Date(updatedDateLong);
        }
    }

    /**
     * Expects the cursor to be positioned on a row and to contain every listed column;
     * getColumnIndex returns -1 for a missing column and the getter then fails.
     */
    private void readFromCursor(Cursor cursor) {
        mKey = cursor.getString(cursor.getColumnIndex("key"));
        mToken = cursor.getString(cursor.getColumnIndex("token"));
        mInstallationStatus = cursor.getInt(cursor.getColumnIndex("installation_status"));
        mInstallationPath = cursor.getString(cursor.getColumnIndex("installation_path"));
        mIncludeImages = cursor.getInt(cursor.getColumnIndex("include_images")) == 1;
        mFileId = cursor.getString(cursor.getColumnIndex("file_id"));
        mIsUpdateAvailable = cursor.getInt(cursor.getColumnIndex("is_update_available")) == 1;
        mConfiguration = cursor.getString(cursor.getColumnIndex("configuration"));
        mProductInformation = cursor.getString(cursor.getColumnIndex("product_information"));
        mContentDbName = cursor.getString(cursor.getColumnIndex("content_db_name"));
        mIsActive = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
        long updatedDateLong = cursor.getLong(cursor.getColumnIndex("updated_date"));
        if (updatedDateLong > 0) {
            mUpdatedDate = new Date(updatedDateLong);
        }
    }

    /**
     * Persists the current bundle and its data to the bundles table (via the {@see BundleProvider}).
     *
     * @param context The Context to use for retrieving the ContentResolver
     */
    public Observable<Uri> persistBundleToDatabase(final Context context) {
        return Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(Subscriber<? super Uri> subscriber) {
                ArrayList<ContentProviderOperation> bundleTableOperations = new ArrayList<>();
                ContentProviderOperation.Builder bundleTableOperationBuilder = ContentProviderOperation.newInsert(
                        BundleProviderMetaData.BundleTableMetaData.getContentUri(context));

                // Left null when the key is empty, so results without a URI are then not reported
                // to the subscriber.
                Uri existingBundleUri = null;
                if (!TextUtils.isEmpty(getKey())) {
                    Uri contentUri = BundleProviderMetaData.BundleTableMetaData.getContentUri(context);
                    if (contentUri != null) {
                        Uri bundleKeyUri = contentUri.buildUpon().appendPath(getKey()).build();
                        existingBundleUri = bundleKeyUri;
                        Cursor cursor = null;
                        try {
                            cursor = context.getContentResolver().query(bundleKeyUri, null, null, null, null);
                            // An insert is used unless a row already exists for this key, in which
                            // case the same builder is replaced by an update of that row.
                            if (cursor != null && cursor.moveToFirst()) {
                                bundleTableOperationBuilder = ContentProviderOperation.newUpdate(bundleKeyUri);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }

                // The deactivation step is added first, so within the batch it runs before this
                // bundle is written with is_active true, leaving at most this bundle active.
                if (getIsActive()) {
                    // Set is_active false for other bundles.
                    ContentProviderOperation.Builder bundleUpdateOperationBuilder =
                            ContentProviderOperation.newUpdate(
                                    BundleProviderMetaData.BundleTableMetaData.getContentUri(context));
                    bundleUpdateOperationBuilder.withValue("is_active", 0);
                    // With an empty key there is no selection, so every row, including any
                    // existing row, is set inactive.
                    if (!TextUtils.isEmpty(getKey())) {
                        bundleUpdateOperationBuilder.withSelection("key != ?", new String[]{getKey()});
                    }
                    bundleTableOperations.add(bundleUpdateOperationBuilder.build());
                }

                bundleTableOperationBuilder.withValue("key", getKey());
                bundleTableOperationBuilder.withValue("file_id",
                        getFileId());
                bundleTableOperationBuilder.withValue("is_update_available",
                        getIsUpdateAvailable());
                bundleTableOperationBuilder.withValue("configuration", getConfiguration());
                bundleTableOperationBuilder.withValue("product_information",
                        getProductInformation());
                bundleTableOperationBuilder.withValue("token", getToken());
                bundleTableOperationBuilder.withValue("installation_status",
                        getInstallationStatus());
                bundleTableOperationBuilder.withValue("installation_path",
                        getInstallationPath());
                bundleTableOperationBuilder.withValue("include_images",
                        getIncludeImages());
                bundleTableOperationBuilder.withValue("content_db_name",
                        getContentDbName());
                bundleTableOperationBuilder.withValue("is_active",
                        getIsActive());

                // Omitting a null date leaves an existing row's updated_date unchanged on update.
                if (getUpdatedDate() != null) {
                    bundleTableOperationBuilder.withValue("updated_date",
                            getUpdatedDate().getTime());
                }

                bundleTableOperations.add(bundleTableOperationBuilder.build());

                try {
                    String bundleAuthority =
                            BundleProviderMetaData.BundleTableMetaData.getAuthority(context);
                    ContentProviderResult[] bundleTableOperationResults =
                            context.getContentResolver().applyBatch(bundleAuthority, bundleTableOperations);

                    // Emits one URI per batch operation: inserts report their own URI, while
                    // updates carry none and fall back to the bundle key URI. When a deactivation
                    // step ran, the subscriber therefore receives two URIs.
                    for (ContentProviderResult result : bundleTableOperationResults) {
                        if (result.uri != null) {
                            subscriber.onNext(result.uri);
                        } else if (existingBundleUri != null) {
                            subscriber.onNext(existingBundleUri);
                        }
                    }

                    subscriber.onCompleted();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Unable to save bundle to database", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Starts the check for update HTTP request to the Backend. It uses the
     * provided Context object to read the package information and shared preferences.
     *
     * @param context  The Context used to read the necessary data from the system.
     * @param callback The callback that will be called when the check for update request has finished.
     */
    public void executeCheckForUpdateRequest(Context context, AsyncHttpClient.JSONObjectCallback callback) {
        boolean isCustomInstallation = PrefUtils.getIsCustomInstallEnabled(context);
        String apiUrl = isCustomInstallation ? PrefUtils.getCustomInstallApiUrl(context) :
                PrefUtils.getApiUrl(context);

        String action = "checkforupdate";
        String baseUrl = !apiUrl.endsWith("/") ? String.format("%s/", apiUrl) : apiUrl;
        String url = String.format("%s%s", baseUrl, action);
        String sinceDate = "";

        JSONObject jsonObjectBody = new JSONObject();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // With no updated date, sinceDate is sent as an empty string.
            if (getUpdatedDate() != null) {
                // The literal 'Z' is only correct because the formatter's zone is set to UTC on
                // the next line.
                SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
                sinceDate = iso8601.format(getUpdatedDate());
            }

            jsonObjectBody.put("platform", "android");
            jsonObjectBody.put("deviceType", "mobile");
            jsonObjectBody.put("sinceDate", sinceDate);
            jsonObjectBody.put("includeImages", getIncludeImages());
            jsonObjectBody.put("appVersion", pInfo.versionName);
            jsonObjectBody.put("componentVersion", "1.4.7");
            jsonObjectBody.put("bundleStructureVersion", 7);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to populate API parameters", e);
            return;
        }

        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        AsyncHttpPost request = new AsyncHttpPost(url);

        /*
         * Set timeout to 300000 milliseconds which is 5 minutes.
         */
        request.setTimeout(Constants.Installation.REQUEST_TIMEOUT);
        request.addHeader("token", getToken());
        request.setBody(new JSONObjectBody(jsonObjectBody));
        client.executeJSONObject(request, callback);
    }

    /**
     * Starts the bundle download HTTP request to the Backend. It uses the provided Context to
     * read information from the shared preferences.
     *
     * @param context  The Context used to read the necessary data from the system.
     * @param callback The callback that will be called when the bundle download request has finished.
     */
    public void executeBundleDownloadRequest(Context context, AsyncHttpClient.FileCallback callback) {
        boolean isCustomInstallation = PrefUtils.getIsCustomInstallEnabled(context);
        String apiUrl = isCustomInstallation ? PrefUtils.getCustomInstallApiUrl(context) :
                PrefUtils.getApiUrl(context);

        String action = "DownloadUpdate";
        String baseUrl = !apiUrl.endsWith("/") ? String.format("%s/", apiUrl) : apiUrl;
        // The file ID is inserted unencoded, so it must already be safe for use in a query string.
        String url = String.format("%s%s?fileId=%s", baseUrl, action, getFileId());

        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        AsyncHttpGet request = new AsyncHttpGet(url);
        request.addHeader("token", getToken());

        File filesDir = context.getFilesDir();
        File lapDir = new File(filesDir, "lap");
        File bundleDir = new File(lapDir, "bundles");
        // The download is saved under the file ID, not under the bundle key directory that
        // deleteBundle removes.
        File bundleFile = new File(bundleDir, getFileId());

        client.executeFile(request, bundleFile.getAbsolutePath(), callback);
    }

    /**
     * Starts the bundle download success HTTP request to the Backend for the current bundle. It uses the provided
     * Context to read information from the shared preferences.
     *
     * @param context  The Context used to read the necessary data from the system.
     * @param callback The callback that will be called when the request has finished.
     */
    public void executeBundleDownloadSuccessRequest(Context context, AsyncHttpClient.JSONObjectCallback callback) {
        boolean isCustomInstallation = PrefUtils.getIsCustomInstallEnabled(context);
        String apiUrl = isCustomInstallation ? PrefUtils.getCustomInstallApiUrl(context) :
                PrefUtils.getApiUrl(context);

        String action = "DownloadSucceeded";
        String baseUrl = !apiUrl.endsWith("/") ? String.format("%s/", apiUrl) : apiUrl;
        String url = String.format("%s%s?fileId=%s", baseUrl, action, getFileId());

        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        AsyncHttpGet request = new AsyncHttpGet(url);
        request.addHeader("token", getToken());
        client.executeJSONObject(request, callback);
    }

    /**
     * Deletes the bundle from the bundles directory, the bundles database table and the correct content database.
     * Make sure you call {@link android.content.ContentResolver#notifyChange} with the correct URIs afterwards!
     */
    public boolean deleteBundle(Context context) {
        if (TextUtils.isEmpty(getKey())) {
            Log.e(LOG_TAG, "Unable to delete bundle. Key not found");
            return false;
        }

        Uri bundleKeyUri = BundleProviderMetaData.BundleTableMetaData.getContentUri(context)
                .buildUpon()
                .appendPath(getKey())
                .build();

        int affectedRows = context.getContentResolver().delete(bundleKeyUri, null, null);
        if (affectedRows == 0) {
            Log.e(LOG_TAG, "Unable to delete bundle. Bundle not found");
            return false;
        }

        ContentDatabaseHelper contentDatabaseHelper = new ContentDatabaseHelper(context, getContentDbName());
        boolean isSuccess = contentDatabaseHelper.deleteDatabase();
        if (!isSuccess) {
            Log.e(LOG_TAG, "Unable to delete bundle. Content database could not be deleted");
            return false;
        }

        File filesDir = context.getFilesDir();
        File lapDir = new File(filesDir, "lap");
        File bundlesDir = new File(lapDir, "bundles");
        File bundleDir = new File(bundlesDir, getKey());

        // A missing directory counts as failure even though the row and database are already gone,
        // and the return value of deleteDirectory is ignored.
        if (bundleDir.exists() && bundleDir.isDirectory()) {
            deleteDirectory(bundleDir);
        } else {
            Log.e(LOG_TAG, "Unable to delete bundle. Could not find bundle dir");
            return false;
        }

        return isSuccess;
    }

    /**
     * Recursively deletes the contents first, because File.delete only removes empty directories.
     * Returns false for a non-directory without deleting it.
     */
    private boolean deleteDirectory(File path) {
        if (path.isDirectory()) {
            // listFiles can return null on an I/O error, which would throw here.
            for (File child : path.listFiles()) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                }

                child.delete();
            }

            return path.delete();
        }

        return false;
    }
}
