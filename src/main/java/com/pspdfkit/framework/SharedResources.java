/*
 * Process-wide holder of shared services: a bitmap cache created on first request, the thread
 * schedulers, the license feature cache and the application context. reset replaces the license
 * cache and drops the context, but keeps the bitmap cache and the schedulers.
 */
package com.pspdfkit.framework;

import android.content.Context;

import com.pspdfkit.framework.bitmaps.BitmapCache;
import com.pspdfkit.framework.utilities.LicenseFeatureCache;
import com.pspdfkit.framework.utilities.ThreadUtils;

public final class SharedResources {

    static BitmapCache bitmapPool;
    static ThreadUtils schedulers = ThreadUtils.instance;
    static LicenseFeatureCache config = new LicenseFeatureCache();
    static Context appContext;

    /**
     * Synchronized so that concurrent first callers create only one cache. The Context passed on
     * any later call is ignored.
     */
    public static synchronized BitmapCache getBitmapPool(Context c) {
        if (bitmapPool == null) {
            bitmapPool = new BitmapCache(c);
        }
        return bitmapPool;
    }

    public static ThreadUtils getSchedulers() {
        return schedulers;
    }

    /**
     * Makes sure the shared schedulers are set up before they are used.
     */
    public static void ensureInitialized() {
        getSchedulers();
    }

    public static LicenseFeatureCache getConfig() {
        return config;
    }

    public static void setContext(final Context context) {
        // Stores the application context rather than the passed one, so this static field does not
        // hold a shorter-lived context.
        appContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }

    public static void reset() {
        config = new LicenseFeatureCache();
        appContext = null;
    }
}
