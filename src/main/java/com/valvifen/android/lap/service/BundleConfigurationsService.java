/*
 * Fetches external configurations from a REST endpoint and passes the result to registered
 * listeners. A start intent becomes a message for a handler on a background HandlerThread. That
 * handler notifies listeners that the request is starting, builds a POST from the JSON string in
 * the intent extras and gives it to the AndroidAsync client. The shared response callback then
 * reports success with the configurations array, or failure with an optional server message.
 * Clients bind to reach the service instance and register before starting the intent, since only
 * listeners present when an event fires receive it.
 */
package com.valvifen.android.lap.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.valvifen.android.lap.utils.PrefUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleConfigurationsService extends Service {

    private static final String LOG_TAG = "ConfigurationsService";

    private final BundleConfigurationsBuilder mBundleConfigurationsBinder = new BundleConfigurationsBuilder();
    /**
     * Listeners are keyed by their class name. Registering a second listener of the same class
     * replaces the first, and unregistering any instance of that class removes whichever one is
     * stored. The concurrent map lets the handler thread and the HTTP callback iterate while
     * clients register or unregister.
     */
    private final ConcurrentHashMap<String, BundleConfigurationsServiceListener> mListeners = new ConcurrentHashMap<>();

    private ConfigurationsHandler mConfigurationsHandler;

    public BundleConfigurationsService() {
    }


    @Override
    public void onCreate() {
        // All requests queue on this one thread, so handleMessage runs them one at a time in the
        // order the start commands arrived.
        HandlerThread mConfigurationsThread = new HandlerThread("BundleConfigurationsHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        mConfigurationsThread.start();
        mConfigurationsHandler = new ConfigurationsHandler(mConfigurationsThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the thread and drops any messages still queued.
        mConfigurationsHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Message message = mConfigurationsHandler.obtainMessage();

        // Only the get-configurations action is accepted; any other action throws before anything
        // is queued.
        switch (intent.getAction()) {
            case "com.valvifen.android.lap.intent.action_get_configurations":
                message.what = ConfigurationsHandler.WHAT_GET_CONFIGURATIONS;
                break;
            default:
                throw new IllegalArgumentException("Unknown intent action");
        }

        // The extras must carry the external_configurations JSON string that handleMessage reads,
        // and arg1 keeps startId for the later stopSelf call.
        message.setData(intent.getExtras());
        message.arg1 = startId;
        mConfigurationsHandler.sendMessage(message);
        // START_NOT_STICKY means the service is not restarted to replay this command if its
        // process is killed.
        return Service.START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBundleConfigurationsBinder;
    }


    public void registerConfigurationsServiceListener(BundleConfigurationsServiceListener listener) {
        mListeners.put(listener.getClass().getName(), listener);
    }


    public void unregisterConfigurationsServiceListener(BundleConfigurationsServiceListener listener) {
        mListeners.remove(listener.getClass().getName());
    }


    public class BundleConfigurationsBuilder extends Binder {
        public BundleConfigurationsService getService() {
            return BundleConfigurationsService.this;
        }
    }


    private final class ConfigurationsHandler extends Handler {

        private static final int WHAT_GET_CONFIGURATIONS = 1;


        ConfigurationsHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {
            Bundle messageContent = msg.getData();

            switch (msg.what) {
                case WHAT_GET_CONFIGURATIONS:
                    for (BundleConfigurationsServiceListener listener : mListeners.values()) {
                        listener.onGetConfigurationsStart();
                    }
                    String externalConfigurationsJson = messageContent.getString("external_configurations");
                    executeGetConfigurationsRequest(BundleConfigurationsService.this, externalConfigurationsJson);
                    break;
            }

            // stopSelf with a start id stops the service only if this was the most recent start
            // command, so a later start keeps it alive for its own request.
            stopSelf(msg.arg1);
        }
    }


    /**
     * Reads the endpoint URL from preferences, parses the JSON string into the POST body and
     * starts the request without waiting for it. Only a JSON parse error is caught here, and it
     * reaches listeners as a failure with a null message.
     */
    public void executeGetConfigurationsRequest(final Context context, String externalConfigurationsJson) {

        try {
            String getConfigurationsUrl = PrefUtils.getExternalConfigurationsApiUrl(context);
            AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
            AsyncHttpPost post = new AsyncHttpPost(getConfigurationsUrl);

            JSONObjectBody json = new JSONObjectBody(new JSONObject(externalConfigurationsJson));

            post.setBody(json);
            client.executeJSONObject(post, mGetConfigurationsRequestCallback);

        } catch (JSONException e) {
            for (BundleConfigurationsServiceListener listener : mListeners.values()) {
                listener.onGetConfigurationsFailure(null);
            }
        }
    }


    /**
     * This callback is shared by every request. The expected response has a meta object with an
     * int status; on status 200 it also has a response object holding a configurations array. Any
     * other status passes meta.msg to listeners, e.g. status 404 with msg "not found" yields
     * onGetConfigurationsFailure("not found").
     */
    private AsyncHttpClient.JSONObjectCallback mGetConfigurationsRequestCallback = new AsyncHttpClient.JSONObjectCallback() {
        @Override
        public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {

            if (e == null && result != null) {
                try {
                    JSONObject meta = result.getJSONObject("meta");

                    // Success
                    if (meta.getInt("status") == 200) {
                        JSONObject responseJson = result.getJSONObject("response");
                        JSONArray configurationsJsonArray = responseJson.getJSONArray("configurations");

                        for (BundleConfigurationsServiceListener listener : mListeners.values()) {
                            listener.onGetConfigurationsSuccess(configurationsJsonArray);
                        }
                    } else {
                        String msg = meta.getString("msg");
                        for (BundleConfigurationsServiceListener listener : mListeners.values()) {
                            listener.onGetConfigurationsFailure(msg);
                        }
                    }
                } catch (Exception e2) {
                    // A missing key or wrong type anywhere in the response lands here, and
                    // listeners get a null message rather than the server text.
                    Log.e(LOG_TAG, "Unable to parse get configurations response", e2);
                    for (BundleConfigurationsServiceListener listener : mListeners.values()) {
                        listener.onGetConfigurationsFailure(null);
                    }
                }
            } else {
                // A network error and a null body both end as a failure with a null message, and
                // each is logged when it applies.
                if (e != null) {
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                }

                if (result == null) {
                    Log.e(LOG_TAG, "get configurations response is null");
                }

                for (BundleConfigurationsServiceListener listener : mListeners.values()) {
                    listener.onGetConfigurationsFailure(null);
                }
            }
        }
    };


    /**
     * Interface for registering and un-registering the caller from receiving events during the get configurations process
     */
    public interface BundleConfigurationsServiceListener {

        void onGetConfigurationsStart();

        /**
         * Get configurations operation succeeded
         * @param jsonArray The configurations returned by the REST api.
         */
        void onGetConfigurationsSuccess(JSONArray jsonArray);

        /**
         * Get configurations operation failed
         * @param errorMessage An error message, if any, from the REST api, otherwise null.
         */
        void onGetConfigurationsFailure(String errorMessage);
    }
}
