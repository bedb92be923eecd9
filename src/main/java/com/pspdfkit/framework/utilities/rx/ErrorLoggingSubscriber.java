/*
 * Subscriber that ignores every emitted item and the completion signal, and only logs any error it
 * receives, with a fixed tag and message, through PDFLog.
 */
package com.pspdfkit.framework.utilities.rx;

import com.pspdfkit.framework.utilities.PDFLog;

import rx.Subscriber;

public class ErrorLoggingSubscriber<T> extends Subscriber<T> {
    @Override
    public void onCompleted() {
        // Ignore.
    }

    @Override
    public void onError(Throwable exception) {
        PDFLog.log(-1, "PSPDFKit", exception, "Exception in subscriber!");
    }

    @Override
    public void onNext(T item) {
        // Ignore.
    }
}
