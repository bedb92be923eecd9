/*
 * Stand-in for the native engine's global lock (the C++ core is not available). Callers hold it
 * while they render or read page content.
 */
package com.pspdfkit.framework.jni;

public final class PdfMutex {

    private static final Object mutex = new Object();

    public static Object get() {
        return mutex;
    }
}
