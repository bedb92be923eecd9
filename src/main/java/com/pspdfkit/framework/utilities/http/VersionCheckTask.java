/*
 * Fetches the version resource with a GET as a scheduler action. It passes the status code and the
 * UTF-8 body bytes, or an error string, to the native callback, then unsubscribes the worker.
 */
package com.pspdfkit.framework.utilities.http;

import com.pspdfkit.framework.jni.ResponseCallback;

import java.net.HttpURLConnection;

import rx.Scheduler;
import rx.functions.Action0;

public final class VersionCheckTask implements Action0 {
    final ResponseCallback callback;
    final Scheduler.Worker worker;

    public VersionCheckTask(ResponseCallback callback, Scheduler.Worker worker) {
        this.callback = callback;
        this.worker = worker;
    }

    @Override
    public final void call() {
        // Starts as null so the catch block can tell whether a connection was opened before the
        // failure.
        HttpURLConnection connection = null;
        try {
            connection = HttpClient.openConnection("/api/v1/products/pspdfkit-android/version");
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.connect();
            int statusCode = connection.getResponseCode();
            String body = HttpClient.readResponseBody(connection);
            // Disconnects here on success; on failure the catch block disconnects instead.
            connection.disconnect();
            DeviceInfo.Response response = new DeviceInfo.Response(statusCode, body);
            if (callback != null) {
                callback.didReceiveResponse(response.body.getBytes("UTF-8"), response.statusCode, false, null);
            }
        } catch (Exception e) {
            if (connection != null) {
                connection.disconnect();
            }
            if (callback != null) {
                callback.didReceiveResponse(null, 0, true, e.toString());
            }
        }
        worker.unsubscribe();
    }
}
