package com.pspdfkit.configuration.page;

/**
 * How a page is scaled into the view at zoom 1.
 */
public enum PageFitMode {
    FIT_TO_SCREEN,
    FIT_TO_WIDTH
}
