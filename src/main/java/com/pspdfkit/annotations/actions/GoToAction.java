package com.pspdfkit.annotations.actions;

/**
 * Goes to a page of the same document.
 */
public class GoToAction extends Action {

    private final int page;

    public GoToAction(int page) {
        this.page = page;
    }

    @Override
    public ActionType getType() {
        return ActionType.GOTO;
    }

    /**
     * The zero-based page index.
     */
    public int getPage() {
        return page;
    }

    @Override
    public String toString() {
        return "GoToAction{page=" + page + "}";
    }
}
