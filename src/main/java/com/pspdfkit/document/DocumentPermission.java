package com.pspdfkit.document;

/**
 * The permissions a PDF grants its reader (the PDF permission bits).
 */
public enum DocumentPermission {
    PRINTING,
    MODIFICATION,
    EXTRACT,
    ANNOTATIONS_AND_FORMS,
    FILL_FORMS,
    EXTRACT_ACCESSIBILITY,
    ASSEMBLE,
    PRINT_HIGH_QUALITY
}
