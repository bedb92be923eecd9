package com.pspdfkit.framework.utilities;

import android.content.Context;

/**
 * Facts about the device.
 */
public final class DeviceUtils {

    /**
     * A tablet has a smallest screen width of 600dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
