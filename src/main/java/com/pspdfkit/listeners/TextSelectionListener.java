package com.pspdfkit.listeners;

import com.pspdfkit.datastructures.TextSelection;

/**
 * Told when the text selection changes.
 */
public interface TextSelectionListener {

    /**
     * @param newSelection the selection now, or null when it was cleared.
     * @param currentSelection the selection before, or null.
     * @return true to accept the change.
     */
    boolean onTextSelectionChange(TextSelection newSelection, TextSelection currentSelection);
}
