package com.valvifen.android.lap;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric answers PackageManager.queryContentProviders with null; the app finds its
 * providers' authorities through it, so the tests answer it from the manifest, as a device does
 * for the app's own process (named after the package).
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ContentProvidersShadow extends ShadowApplicationPackageManager {

    @Implementation
    protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        try {
            PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(processName, PackageManager.GET_PROVIDERS);
            return info.providers == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(info.providers));
        } catch (PackageManager.NameNotFoundException e) {
            return new ArrayList<>();
        }
    }
}
