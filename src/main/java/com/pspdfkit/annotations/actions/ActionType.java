/*
 * Kinds of action that Action subclasses return from getType.
 */
package com.pspdfkit.annotations.actions;

public enum ActionType {
    GOTO,
    URI,
    NAMED
}
