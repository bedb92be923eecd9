package com.pspdfkit.document.processor;

import java.io.IOException;

/**
 * Indicates an error occurred during the processing.
 */
@SuppressWarnings("WeakerAccess")
public class ProcessorException extends IOException {
    /**
     * Being an IOException, this is the only failure type the processor reports to the listener.
     */
    public ProcessorException(String message) {
        super(message);
    }
}
