package com.pspdfkit.exceptions;

/**
 * Thrown when an activity layout misses a view the viewer needs.
 */
public class PSPDFInvalidLayoutException extends PSPDFException {

    public PSPDFInvalidLayoutException(String message) {
        super(message);
    }
}
