/*
 * Keeps its own copy of a page's search results. It converts their rects to page view coordinates
 * whenever results are set or refresh is called, and draws their highlights.
 */
package com.pspdfkit.framework.views.page.subview;

import android.graphics.Canvas;

import com.pspdfkit.framework.text.SearchResult;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.page.PageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Highlights the search results of the page.
 */
public final class PageSearchSubview extends PageView.SubviewBase {

    private final List<SearchResult> results = new ArrayList<>();

    public PageSearchSubview(PageView pageView, PageLayout.BoundPage pageInfo) {
        super(pageView, pageInfo);
    }

    public void setSearchResults(List<SearchResult> searchResults) {
        results.clear();
        if (searchResults != null) {
            // Copied, so later changes to the caller's list don't affect what is drawn; null just
            // clears the results.
            results.addAll(searchResults);
        }
        refresh();
    }

    /** Maps the result rects to the current page view coordinates and redraws. */
    public void refresh() {
        if (!results.isEmpty()) {
            for (SearchResult result : results) {
                result.transformRects(pageView.getPDFToPageViewTransformation());
            }
        }
        // postInvalidate queues the redraw on the UI thread, so this works even when called from
        // another thread.
        pageView.postInvalidate();
    }

    public void draw(Canvas canvas) {
        for (SearchResult result : results) {
            result.drawHighlights(pageView.getContext(), canvas, 1f);
        }
    }

    @Override
    public void release() {
        // Does not invalidate; the old highlights stay on screen until the next redraw.
        results.clear();
    }
}
