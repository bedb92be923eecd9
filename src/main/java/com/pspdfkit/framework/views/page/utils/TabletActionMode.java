package com.pspdfkit.framework.views.page.utils;

/**
 * The action mode shown in the action bar of activities that have one.
 */
public final class TabletActionMode extends ActionModeController {
    public TabletActionMode(int menuRes, ActionModeCallback callback) {
        super(menuRes, callback);
    }
}
