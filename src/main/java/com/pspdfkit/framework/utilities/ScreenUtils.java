/*
 * Forwards tablet detection to DeviceUtils.isTablet, so both answer the same.
 */
package com.pspdfkit.framework.utilities;

import android.content.Context;

public final class ScreenUtils {

    public static boolean isTablet(Context context) {
        return DeviceUtils.isTablet(context);
    }
}
