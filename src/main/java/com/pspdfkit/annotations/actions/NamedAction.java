package com.pspdfkit.annotations.actions;

/**
 * One of the predefined PDF actions, such as going to the next page.
 */
public class NamedAction extends Action {

    public enum NamedActionType {
        NEXTPAGE,
        PREVIOUSPAGE,
        FIRSTPAGE,
        LASTPAGE,
        GOBACK,
        GOFORWARD,
        GOTOPAGE
    }

    private final NamedActionType namedActionType;
    private final String actionString;

    /**
     * @param actionString the action's name as written in the PDF; for GOTOPAGE, the page.
     */
    public NamedAction(NamedActionType namedActionType, String actionString) {
        this.namedActionType = namedActionType;
        this.actionString = actionString;
    }

    @Override
    public ActionType getType() {
        return ActionType.NAMED;
    }

    public NamedActionType getNamedActionType() {
        return namedActionType;
    }

    public String getActionString() {
        return actionString;
    }

    @Override
    public String toString() {
        return "NamedAction{" + namedActionType + "}";
    }
}
