package com.pspdfkit.framework.views.page.utils;

/**
 * The action mode of activities without a support action bar; the platform places it.
 */
public final class LegacyTextSelectionMenu extends ActionModeController {
    public LegacyTextSelectionMenu(int menuRes, ActionModeCallback callback) {
        super(menuRes, callback);
    }
}
