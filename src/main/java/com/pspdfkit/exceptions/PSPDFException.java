package com.pspdfkit.exceptions;

/**
 * Base of the viewer's exceptions.
 */
public class PSPDFException extends RuntimeException {

    public PSPDFException(String message) {
        super(message);
    }
}
