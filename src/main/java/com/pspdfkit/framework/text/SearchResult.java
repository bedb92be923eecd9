package com.pspdfkit.framework.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.Build;

import com.pspdfkit.framework.utilities.MatrixUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single search result. A single result can have a multi-line highlight.
 */
public final class SearchResult implements Comparable {

    /**
     * The page number of this value. Notably, this is 0-indexed.
     */
    public final int pageNumber;
    /**
     * A list of text highlighting rects, covering multiple lines if necessary.
     */
    final List<RectF> pageRects;
    /**
     * Transformed copies of {@code pageRects}, filled in by {@link #transformRects(Matrix)}.
     */
    public final List<RectF> adjustedRects;
    /**
     * The outline color to use when drawing this result.
     */
    public int outlineColor;
    /**
     * The fill color to use when drawing this result.
     */
    public int fillColor;
    /**
     * An expanded flag set to true if this result has already finished the opening animation.
     * This flag is updated every time the highlights are drawn.
     */
    public boolean expanded = false;

    // Offset of the match in the page text, used for ordering results on the same page.
    private final int start;
    /**
     * Snippet shown in the result list; equals and hashCode include it, so two matches with the
     * same rects but different snippets are distinct.
     */
    final TextSnippet textSnippet;
    // A pre-allocated, reusable rect.
    private RectF pulseRect = new RectF();
    /**
     * Shared by every draw of this result; drawHighlights switches its style and color per rect,
     * so it must not be drawn from two threads at once.
     */
    public final Paint paint = new Paint();
    public boolean highlighted = false;

    /**
     * The pageRects list is kept and changed in place: each rect is outset by 2, so callers must
     * not reuse or re-pass the same rects.
     */
    public SearchResult(final int pageNumber, final int start, final List<RectF> pageRects, final TextSnippet textSnippet) {
        this.pageNumber = pageNumber;
        this.pageRects = pageRects;
        this.start = start;
        this.textSnippet = textSnippet;

        // One empty rect per page rect, filled in by transformRects.
        adjustedRects = new ArrayList<RectF>(pageRects.size());
        // adjustedRects keeps the same size and order as pageRects, which transformRects relies on
        // to pair them by index.
        for (int i = 0; i < pageRects.size(); i++) {
            adjustedRects.add(new RectF());
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(highlightXfermode);

        // Outset each rect by 2 on every side.
        for (RectF rect : pageRects) {
            // Runs after adjustedRects is sized, so the outset is applied before the first
            // transformRects; the rects grow 2 units per side, e.g. width 10 becomes 14.
            rect.inset(-2, -2);
        }
    }

    @Override
    public String toString() {
        return "SearchResult{" +
                "pageNumber=" + pageNumber +
                ", pageRects=" + pageRects +
                ", textSnippet='" + textSnippet + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Faster instance comparison.
        if (this == o) {
            return true;
        }
        // Basic null and datatype checking.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SearchResult result = (SearchResult) o;
        // The start offset is not compared, so equality may disagree with compareTo, which orders
        // by start.
        if (pageNumber != result.pageNumber || !pageRects.equals(result.pageRects)) {
            return false;
        }
        return textSnippet.equals(result.textSnippet);
    }

    @Override
    public int hashCode() {
        int result = pageNumber;
        // The null check here never matters: the constructor reads pageRects.size(), so pageRects
        // is never null.
        result = 31 * result + (pageRects != null ? pageRects.hashCode() : 0);
        result = 31 * result + textSnippet.hashCode();
        return result;
    }

    /**
     * Saves a copy of the current transformed state of the highlight rects.
     */
    public void transformRects(final Matrix matrix) {
        // Assumes pageRects and adjustedRects have equal size, which the constructor guarantees.
        for (int i = 0; i < pageRects.size(); i++) {
            MatrixUtils.mapRectTo(pageRects.get(i), adjustedRects.get(i), matrix);
        }
    }

    /**
     * Draws the pulsing highlights for this result onto the canvas.
     */
    public void drawHighlights(final Context context, final Canvas canvas, final float pulseProgress) {
        // Note whether we're in the middle of opening.
        expanded = pulseProgress >= 1f;

        // Draw a pulsing highlight at each of the transformed rects.
        for (int i = 0; i < adjustedRects.size(); i++) {
            // Density is the same for every rect and could be read once; the value is also used to
            // scale the corner radius.
            float density = context.getResources().getDisplayMetrics().density;
            RectF rect = adjustedRects.get(i);

            // Grows from 0 at the start to half the rect size on each side at mid-pulse, and back to 0.
            float pulsePercent = pulseProgress * 2 * (1f - pulseProgress);

            // Figure out where we want to draw it.
            pulseRect.set(
                    rect.left - rect.width() * pulsePercent,
                    rect.top - rect.height() * pulsePercent,
                    rect.right + rect.width() * pulsePercent,
                    rect.bottom + rect.height() * pulsePercent);

            // Draw the outer outline.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(outlineColor);
            paint.setStrokeWidth(2);
            // A new rect is allocated per rect per frame, unlike pulseRect, which is reused.
            RectF outRect = new RectF(pulseRect.left - 2, pulseRect.top - 2, pulseRect.right + 2, pulseRect.bottom + 2);
            // Corner radius grows linearly with progress; with density 2 it is 8 at full progress
            // and 0 at the start.
            float rounding = 4f * density * pulseProgress;
            canvas.drawRoundRect(outRect, rounding, rounding, paint);
            // Draw the inside fill.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            paint.setStrokeWidth(0);
            canvas.drawRoundRect(pulseRect, rounding, rounding, paint);
        }
    }

    @Override
    public int compareTo(Object another) {
        SearchResult anotherResult = (SearchResult) another;
        if (anotherResult.pageNumber == pageNumber) {
            // Subtraction can overflow only for offsets far apart near the int limits; page text
            // offsets stay small in practice.
            return start - anotherResult.start;
        }
        return pageNumber - anotherResult.pageNumber;
    }

    /**
     * start and end are character offsets into text marking the highlighted match; an empty text
     * uses 0 and 0.
     */
    public static final class TextSnippet {
        public final String text;
        public final int start;
        public final int end;

        public TextSnippet(final String text, final int start, final int end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            return text;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            TextSnippet snippet = (TextSnippet) o;
            if (start != snippet.start || end != snippet.end) {
                return false;
            }
            return text != null ? text.equals(snippet.text) : snippet.text == null;
        }

        @Override
        public int hashCode() {
            int result = text != null ? text.hashCode() : 0;
            result = 31 * result + start;
            result = 31 * result + end;
            return result;
        }
    }

    /**
     * Before Jelly Bean the highlight uses SRC_ATOP instead of MULTIPLY.
     */
    private static final Xfermode highlightXfermode = new PorterDuffXfermode(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                    ? PorterDuff.Mode.SRC_ATOP
                    : PorterDuff.Mode.MULTIPLY);

}
