/*
 * Selected page text together with the rectangles that cover it. fromTextRange builds it by asking
 * the document for both from one Range.
 */
package com.pspdfkit.datastructures;

import android.graphics.RectF;

import com.pspdfkit.document.PSPDFDocument;

import java.util.List;

/**
 * Selected text on a page, with the rectangles (page coordinates) that cover it.
 */
public final class TextSelection {

    public final int page;
    public final String text;
    /**
     * The list is stored as it is passed in.
     */
    public final List<RectF> textBlocks;

    public TextSelection(int page, String text, List<RectF> textBlocks) {
        this.page = page;
        this.text = text;
        this.textBlocks = textBlocks;
    }

    public static TextSelection fromTextRange(PSPDFDocument document, int page, Range range) {
        final int start = range.getStartPosition();
        // The text call takes a start and a length, while the rects call takes a start and an end.
        // A range starting at 10 with length 5 asks for text(page, 10, 5) and rects(page, 10, 15).
        return new TextSelection(page, document.getPageText(page, start, range.getLength()),
                document.getPageTextRects(page, start, start + range.getLength()));
    }
}
