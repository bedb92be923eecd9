/*
 * Stand-in for the native engine's licence feature enum (the C++ core is not available): the
 * features the viewer asks the licence about.
 */
package com.pspdfkit.framework.jni;

public enum LicenseFeatures {
    ANNOTATION_EDITING,
    TEXT_SELECTION,
    INDEXED_FTS,
    PDF_CREATION
}
