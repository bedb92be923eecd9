package com.pspdfkit.annotations.actions;

/**
 * What a link or outline entry does when activated.
 */
public abstract class Action {

    public abstract ActionType getType();
}
