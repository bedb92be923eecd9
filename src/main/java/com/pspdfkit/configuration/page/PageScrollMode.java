package com.pspdfkit.configuration.page;

/**
 * Whether scrolling snaps to single pages or runs through the document.
 */
public enum PageScrollMode {
    PER_PAGE,
    CONTINUOUS
}
