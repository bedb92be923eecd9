package com.pspdfkit.listeners;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PSPDFDocument;

/**
 * Callbacks about a document shown in the viewer.
 */
public interface DocumentListener {

    void onDocumentLoaded(PSPDFDocument document);

    void onDocumentLoadFailed(Throwable exception);

    /**
     * @return false to keep the document from being saved.
     */
    boolean onDocumentSave(PSPDFDocument document);

    void onDocumentSaved(PSPDFDocument document);

    void onDocumentSaveFailed(Throwable exception);

    /**
     * @param pagePosition the tapped point in page coordinates.
     * @param annotationAtPoint the annotation under the point, or null.
     * @return true if the click was handled.
     */
    boolean onPageClick(PSPDFDocument document, int pageIndex, MotionEvent event, PointF pagePosition, Annotation annotationAtPoint);

    /**
     * @return true if the click was handled.
     */
    boolean onDocumentClick();

    void onPageChanged(PSPDFDocument document, int page);

    void onDocumentZoomed(PSPDFDocument document, int pageIndex, float scale);
}
