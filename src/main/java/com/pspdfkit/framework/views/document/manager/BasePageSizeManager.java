/*
 * Sizes every document page once, at construction, into view pixels, keeping one entry per page
 * index in pageSizes for subclasses to scale by their zoom. Under FIT_TO_SCREEN each page fits
 * both view dimensions; otherwise it fits the view width. Example: a 500x1000 page in a 1000x1000
 * view becomes 500x1000 with fit-to-screen and 1000x2000 otherwise.
 */
package com.pspdfkit.framework.views.document.manager;

import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.framework.views.document.DocumentView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for scroll managers that cache calculated page sizes.
 */
public abstract class BasePageSizeManager extends ScrollManager {

    /**
     * Indexes match page indexes; sizes are truncated to whole pixels.
     */
    protected final List<PageSize> pageSizes;

    public BasePageSizeManager(final DocumentView documentView, final int viewWidth, final int viewHeight, final float minZoom,
                              final float maxZoom, final int pageSpacing) {
        super(documentView, viewWidth, viewHeight, 1.f, minZoom, maxZoom, pageSpacing);

        // Cache the page sizes scaled to the view.
        final int pageCount = document.getPageCount();
        pageSizes = new ArrayList<>(pageCount);

        for (int i = 0; i < pageCount; i++) {
            final PageSize pageSize = document.getPageSize(i);
            final float pdfWidth = pageSize.getWidth();
            final float pdfHeight = pageSize.getHeight();

            final float targetScale;
            if (documentView.getConfiguration().getFitMode() == PageFitMode.FIT_TO_SCREEN) {
                // Fit both width and height into the view.
                targetScale = Math.min(viewWidth / pdfWidth, viewHeight / pdfHeight);
            } else {
                targetScale = viewWidth / pdfWidth;
            }
            pageSizes.add(new PageSize((int) (pdfWidth * targetScale), (int) (pdfHeight * targetScale)));
        }
    }
}
