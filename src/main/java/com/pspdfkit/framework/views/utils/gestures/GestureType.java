package com.pspdfkit.framework.views.utils.gestures;

/**
 * Supported gesture types.
 */
public enum GestureType {
    /**
     * Tap gestures.
     */
    Tap,

    /**
     * Long press gestures.
     */
    LongPress,

    /**
     * Scroll/drag gestures.
     */
    Scroll
}
