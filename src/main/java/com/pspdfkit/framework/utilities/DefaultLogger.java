package com.pspdfkit.framework.utilities;

/**
 * A very simple logger used as default for logging error messages on Android
 */
public final class DefaultLogger extends PDFLog.ErrorOnlyLogger {
}
