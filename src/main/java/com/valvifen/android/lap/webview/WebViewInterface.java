/*
 * Bridges messages from page JavaScript to the app. postMessage parses a JSON message, and its
 * "action" field chooses which local broadcasts to send or which activity method to call. For
 * example, {"action":"scheduleNotification","value":{"id":"t1","title":"Intro"}} asks for
 * notifications to be rescheduled and reports a learning session event that carries that id and
 * title. videoClicked passes a path straight to the activity.
 */
package com.valvifen.android.lap.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valvifen.android.lap.activity.ManualViewerActivity;

import org.json.JSONObject;

public class WebViewInterface {
    Context mContext;
    /**
     * Handles the fullscreen and video requests from the page; the broadcasts use mContext
     * instead.
     */
    ManualViewerActivity mManualViewerActivity;

    /**
     * Instantiate the interface and set the context
     */
    public WebViewInterface(Context context, ManualViewerActivity manualViewerActivity) {
        mContext = context;
        mManualViewerActivity = manualViewerActivity;
    }


    /**
     * The annotation makes this method callable from JavaScript once this object is added to the
     * WebView as a JavaScript interface.
     */
    @JavascriptInterface
    public void postMessage(String message) {

        // Malformed JSON, a missing field or any listener failure is logged, but the page gets
        // no error.
        try {
            JSONObject jsonobject = new JSONObject(message);
            String action = jsonobject.getString("action");

            // Actions not listed below are ignored, and nothing is logged for them.
            switch (action) {
                case "completeLearning":
                    // Notifications are cancelled first, then the learning_complete event is
                    // broadcast; both broadcasts reach only receivers registered with
                    // LocalBroadcastManager in this process.
                    Intent cancelNotificationsIntent =
                            new Intent("com.valvifen.android.lap.ACTION_CANCEL_NOTIFICATIONS");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(cancelNotificationsIntent);

                    String eventNameFinishedLearning = "learning_complete";
                    Intent startFinishedLearningFAEventReporting =
                            new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
                    startFinishedLearningFAEventReporting.putExtra("event_name",
                            eventNameFinishedLearning);
                    LocalBroadcastManager.getInstance(mContext)
                            .sendBroadcast(startFinishedLearningFAEventReporting);

                    break;
                case "setFullScreenModeActive":
                    // getBoolean throws when value is missing or cannot be read as a boolean, and
                    // the catch below logs that.
                    mManualViewerActivity.setTopicIsFullscreen(jsonobject.getBoolean("value"));
                    break;
                case "scheduleNotification":
                    // The reschedule broadcast is sent before value is read, so it goes out even
                    // when value is absent or its id or title is missing.
                    Intent rescheduleNotificationsIntent =
                            new Intent("com.valvifen.android.lap.ACTION_RESCHEDULE_NOTIFICATIONS");
                    LocalBroadcastManager.getInstance(mContext)
                            .sendBroadcast(rescheduleNotificationsIntent);

                    if (jsonobject.has("value")) {
                        // Replaces jsonobject with the nested value object; both id and title must
                        // be present, or the event is not sent.
                        jsonobject = jsonobject.getJSONObject("value");
                        String eventName = "learning_session_complete";
                        Intent startFAEventReporting =
                                new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
                        startFAEventReporting.putExtra("event_name", eventName);
                        Bundle bundle = new Bundle();
                        bundle.putString("id", jsonobject.getString("id"));
                        bundle.putString("title", jsonobject.getString("title"));
                        startFAEventReporting.putExtra("key_bundle", bundle);
                        LocalBroadcastManager.getInstance(mContext)
                                .sendBroadcast(startFAEventReporting);
                    }

                    break;
            }
        } catch (Exception e) {
            Log.e("WebViewInterface", "postMessage failed to handle message", e);
        }
    }

    @JavascriptInterface
    public void videoClicked(String path) {
        mManualViewerActivity.videoClicked(path);
    }
}
