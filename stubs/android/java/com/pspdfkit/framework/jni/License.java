/*
 * Stand-in for the native engine's licence check (the C++ core, which held the licence, is not
 * available). No licence is present: every feature is refused, and no key is read or made.
 */
package com.pspdfkit.framework.jni;

import java.util.EnumSet;

public abstract class License {

    private static final License NO_LICENSE = new License() {
        @Override
        public boolean supportsFeatures(EnumSet<LicenseFeatures> features) {
            return false;
        }
    };

    public abstract boolean supportsFeatures(EnumSet<LicenseFeatures> features);

    public static License license() {
        return NO_LICENSE;
    }

    /**
     * The licence data as JSON, for the info dialog.
     */
    public static String rawJsonString() {
        return "{\"license\": null, \"message\": \"No licence is present; licensed features are off.\"}";
    }
}
