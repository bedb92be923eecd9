package com.pspdfkit.document.processor;

/**
 * Allows UI updates for document processing progresses.
 */
public interface ProcessorProgressListener {

    /**
     * Called to inform the UI to update its loading status.
     *
     * @param currentStep The number of the current processing step.
     * @param totalSteps  The number of steps that need to be completed for the process to finish.
     */
    void onProcessingStep(final int currentStep, final int totalSteps);

    /**
     * Called when processing has successfully completed.
     */
    void onProcessingCompleted();

    /**
     * Called when processing encountered an error.
     *
     * @param exception The exception that occurred during processing.
     */
    void onProcessingFailed(final Throwable exception);
}
