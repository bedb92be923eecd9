/*
 * Stand-in for the native engine's annotation type enum (the C++ core is not available); holds
 * the one type that callers name.
 */
package com.pspdfkit.framework.jni;

public enum AnnotationType {
    NOTE
}
