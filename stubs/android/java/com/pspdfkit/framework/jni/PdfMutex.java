package com.pspdfkit.framework.jni;

/**
 * Stand-in for the native engine's global lock (the C++ core is not available). Callers hold it
 * while they render or read page content.
 */
public final class PdfMutex {

    private static final Object mutex = new Object();

    public static Object get() {
        return mutex;
    }
}
