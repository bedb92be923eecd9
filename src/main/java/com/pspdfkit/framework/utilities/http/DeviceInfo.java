/*
 * Builds a JSON string describing the device, OS version, locale and host app. It also holds the
 * status-and-body pair that the HTTP tasks in this package pass to their callbacks.
 */
package com.pspdfkit.framework.utilities.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {

    /**
     * Plain holder for an HTTP status code and the response body text read from a connection.
     */
    static final class Response {
        int statusCode;
        String body;

        public Response(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    public static String buildSystemInfoJson(Context context) {
        try {
            JSONObject info = new JSONObject();
            info.put("product_id", 2);
            info.put("system_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT);
            // Reported as manufacturer/model/device.
            info.put("device_model", Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.DEVICE);
            info.put("preferred_locale", Locale.getDefault().toString());
            info.put("bundle_id", context.getPackageName());
            // A failed package lookup only drops the two app version fields; the other entries are
            // still written and returned.
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName;
                info.put("app_version", version);
                String buildVersion = String.valueOf(pInfo.versionCode);
                info.put("app_version_short", buildVersion);
            } catch (PackageManager.NameNotFoundException e) {
            }
            info.put("pspdf_version", "2.1.1");
            info.put("pspdf_date", "2016-02-02T12:30:11Z");
            return info.toString();
        } catch (JSONException e) {
        }
        // Reached only when a JSON error is thrown, so the caller gets null instead of a partial
        // object.
        return null;
    }

}
