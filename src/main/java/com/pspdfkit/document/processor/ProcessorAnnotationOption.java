package com.pspdfkit.document.processor;

import java.util.Collections;
import java.util.List;

/**
 * An annotation that should have special processing during the processor run.
 */
public class ProcessorAnnotationOption {
    /**
     * The shared empty list is immutable; adding to it throws.
     */
    public static final List<ProcessorAnnotationOption> NONE = Collections.emptyList();

    private final int objectNumber;
    private final int pageNumber;
    private final ProcessingMode processingMode;

    /**
     * DELETE is honoured only because the processor emits no change for it; FLATTEN and KEEP map
     * to native flatten and no-flatten changes.
     */
    public enum ProcessingMode {
        FLATTEN, KEEP, DELETE
    }

    /**
     * @param objectNumber the PDF object number of the backing annotation.
     *                     See {@link com.pspdfkit.annotations.Annotation#getObjectNumber()}.
     * @param pageNumber the zero-based page number of the annotation.
     * @param processingMode The way to handle the annotation during processing.
     */
    public ProcessorAnnotationOption(int objectNumber, int pageNumber, ProcessingMode processingMode) {
        this.objectNumber = objectNumber;
        this.pageNumber = pageNumber;
        this.processingMode = processingMode;
    }

    /**
     * @return the PDF object number of the annotation.
     */
    public int getObjNum() {
        return objectNumber;
    }

    /**
     * @return the zero-based page number of the annotation.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * @return the way to handle the annotation during processing.
     */
    public ProcessingMode getProcessingMode() {
        return processingMode;
    }
}
