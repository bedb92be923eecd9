package com.pspdfkit.framework.utilities;

/**
 * A helper class that provides clamping methods.
 */
public final class ClampUtils {
    /**
     * If min > max the result is min, because max is applied first.
     */
    public static int clamp(int x, int min, int max) {
        //noinspection SuspiciousNameCombination
        return Math.max(min, Math.min(x, max));
    }

    public static float clamp(float x, float min, float max) {
        //noinspection SuspiciousNameCombination
        return Math.max(min, Math.min(x, max));
    }
}
