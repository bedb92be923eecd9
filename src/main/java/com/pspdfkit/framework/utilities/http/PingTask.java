/*
 * Posts a raw byte payload to the ping endpoint as a scheduler action. It then reports the status
 * code and the UTF-8 body bytes, or an error string, to a native response callback. After the
 * request ends, whether it succeeded or failed, it unsubscribes the worker it was given.
 */
package com.pspdfkit.framework.utilities.http;

import com.pspdfkit.framework.jni.ResponseCallback;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import rx.Scheduler;
import rx.functions.Action0;

public final class PingTask implements Action0 {
    final byte[] payload;
    final ResponseCallback callback;
    final Scheduler.Worker worker;

    public PingTask(byte[] payload, ResponseCallback callback, Scheduler.Worker worker) {
        this.payload = payload;
        this.callback = callback;
        this.worker = worker;
    }

    @Override
    public final void call() {
        try {
            DeviceInfo.Response response = null;
            if (payload != null) {
                HttpURLConnection connection = HttpClient.openConnection("/api/v1/ping");
                try {
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    // The payload is sent as the raw request body. Flushing pushes the buffered
                    // bytes out before the response code is read, which finishes the request.
                    connection.connect();
                    OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                    out.write(payload);
                    out.flush();
                    int statusCode = connection.getResponseCode();
                    String body = HttpClient.readResponseBody(connection);
                    response = new DeviceInfo.Response(statusCode, body);
                } finally {
                    connection.disconnect();
                }
            }
            if (callback != null) {
                callback.didReceiveResponse(response.body.getBytes("UTF-8"), response.statusCode, false, null);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.didReceiveResponse(null, 0, true, e.toString());
            }
        }
        // Runs after both the success and the failure paths, because every exception is caught
        // above.
        worker.unsubscribe();
    }
}
