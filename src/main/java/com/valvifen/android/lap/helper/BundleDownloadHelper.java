/*
 * Builds AndroidAsync callbacks for two bundle requests, the update check and the bundle file
 * download, and forwards each outcome to one shared listener. Neither method sends a request; the
 * caller passes the returned callback to AsyncHttpClient. The bundle given here is passed back in
 * every listener call, so one listener can follow several bundles. Each callback reads the
 * listener field when it fires, so setting the listener before the request completes is enough.
 */
package com.valvifen.android.lap.helper;

import android.content.Context;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.valvifen.android.lap.model.LapBundle;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class BundleDownloadHelper {
    public interface BundleDownloadListener {

        void onCheckForUpdateSuccess(LapBundle bundle, JSONObject response);

        void onCheckForUpdateFailure(LapBundle bundle, String message);

        void onDownloadBundleProgress(LapBundle bundle, long total, long progress);

        void onDownloadBundleSuccess(LapBundle bundle, String filename);

        void onDownloadBundleFailure(LapBundle bundle);
    }

    private static final String LOG_TAG = "BundleDownloadHelper";

    private Context mContext;
    private BundleDownloadListener mBundleDownloadListener;

    public BundleDownloadHelper(Context context) {
        mContext = context;
    }

    public void setBundleDownloadListener(BundleDownloadListener listener) {
        mBundleDownloadListener = listener;
    }

    /**
     * The reply is expected to hold a "meta" object with an integer "status" and, on success, a
     * "response" object. Example: meta.status 200 passes the "response" object to
     * onCheckForUpdateSuccess, while meta.status 404 passes meta.msg to onCheckForUpdateFailure.
     */
    public AsyncHttpClient.JSONObjectCallback createCheckForUpdateCallback(LapBundle bundle) {
        return new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse result, JSONObject response) {
                // Transport errors and empty bodies both end as failure with a null message, so a
                // null message means no server text was available.
                if (e != null || response == null) {
                    if (e != null) {
                        Log.e(LOG_TAG, Log.getStackTraceString(e));
                    }

                    if (response == null) {
                        Log.e(LOG_TAG, "Check for update response is null");
                    }

                    if (mBundleDownloadListener != null) {
                        mBundleDownloadListener.onCheckForUpdateFailure(bundle, null);
                    }

                    return;
                }

                Log.d(LOG_TAG, "createCheckForUpdateCallback thread: " + Thread.currentThread().getName());
                Log.d(LOG_TAG, response.toString());

                try {
                    JSONObject meta = response.getJSONObject("meta");
                    int status = meta.getInt("status");

                    // The status checked here is the one inside the JSON meta block, not the HTTP
                    // status of the reply.
                    if (status == HttpURLConnection.HTTP_OK) {
                        JSONObject responseData = response.getJSONObject("response");
                        if (mBundleDownloadListener != null) {
                            mBundleDownloadListener.onCheckForUpdateSuccess(bundle, responseData);
                        }
                    } else {
                        // Check for update failed
                        String msg = meta.getString("msg");
                        if (mBundleDownloadListener != null) {
                            mBundleDownloadListener.onCheckForUpdateFailure(bundle, msg);
                        }
                    }
                } catch (Exception ex) {
                    // A missing meta, status, response or msg field lands here and is reported as
                    // failure with a null message.
                    Log.e(LOG_TAG, "Unable to parse CheckForUpdate response", ex);
                    if (mBundleDownloadListener != null) {
                        mBundleDownloadListener.onCheckForUpdateFailure(bundle, null);
                    }
                }
            }
        };

    }

    public AsyncHttpClient.FileCallback createBundleDownloadCompleteListener(LapBundle bundle) {
        return new AsyncHttpClient.FileCallback() {
            @Override
            public void onProgress(AsyncHttpResponse response, long downloaded, long total) {
                // The counts are passed as total first and downloaded second, which matches the
                // listener's parameter order rather than the client's.
                if (mBundleDownloadListener != null) {
                    mBundleDownloadListener.onDownloadBundleProgress(bundle, total, downloaded);
                }
            }

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, File result) {
                if (e != null || result == null) {
                    if (e != null) {
                        Log.e(LOG_TAG, Log.getStackTraceString(e));
                    }

                    if (result == null) {
                        Log.e(LOG_TAG, "Bundle file is null");
                    }

                    if (mBundleDownloadListener != null) {
                        mBundleDownloadListener.onDownloadBundleFailure(bundle);
                    }

                    return;
                } else {
                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, reports failure even with a non-null file. On success, the file's
                    // absolute path is the filename given to the listener.
                    int statusCode = source.code();

                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        if (mBundleDownloadListener != null) {
                            mBundleDownloadListener.onDownloadBundleSuccess(bundle, result.getAbsolutePath());
                        }
                    } else {
                        if (mBundleDownloadListener != null) {
                            mBundleDownloadListener.onDownloadBundleFailure(bundle);
                        }
                    }
                }
            }
        };
    }
}
