package com.pspdfkit.document;

import com.pspdfkit.annotations.actions.Action;

import java.util.List;

/**
 * One entry of a document's outline (table of contents).
 */
public class OutlineElement {

    private final String title;
    private final List<OutlineElement> children;
    private final int color;
    private final int style;
    private final Action action;
    private final String pageLabel;

    /**
     * @param color the text colour, black when the PDF gives none.
     * @param style a Typeface style (bold, italic).
     * @param action what the entry does, or null.
     * @param pageLabel the label of the target page, or null.
     */
    public OutlineElement(String title, List<OutlineElement> children, int color, int style, Action action, String pageLabel) {
        this.title = title;
        this.children = children;
        this.color = color;
        this.style = style;
        this.action = action;
        this.pageLabel = pageLabel;
    }

    public String getTitle() {
        return title;
    }

    public List<OutlineElement> getChildren() {
        return children;
    }

    public int getColor() {
        return color;
    }

    public int getStyle() {
        return style;
    }

    public Action getAction() {
        return action;
    }

    public String getPageLabel() {
        return pageLabel;
    }
}
