/*
 * Base for controllers that open an action mode from a menu resource. start asks the activity for
 * the mode, and the platform then calls back to inflate the menu, tint its icons and notify the
 * callback. The item setters only work while the menu is held, between the creation and
 * destruction of the mode. finish marks the end as self-caused, so the callback hears of
 * destruction only when the mode is closed some other way.
 */
package com.pspdfkit.framework.views.page.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.drawables.ColorIndicatorDrawable;

/**
 * Shows a menu resource as an action mode of the activity and reports item clicks and the end of
 * the mode to its callback.
 */
public abstract class ActionModeController implements ActionMode.Callback {

    /**
     * Receives the events of the action mode; the result of onMenuItemClicked is passed straight
     * back to the platform as whether the click was handled.
     */
    public interface ActionModeCallback {
        boolean onMenuItemClicked(int itemId);

        void onActionModeCreated();

        /** The user closed the action mode. */
        void destroyActionMode();
    }

    /**
     * Adds nothing to ActionModeCallback.
     */
    public interface ActionModeListener extends ActionModeCallback {
    }

    private final int menuRes;
    private final ActionModeCallback callback;
    private Activity activity;
    private ActionMode actionMode;
    private Menu menu;
    private int iconColor;
    /**
     * Set by finish and cleared in onDestroyActionMode, to tell a self-requested end from one the
     * user caused.
     */
    private boolean finishing;

    protected ActionModeController(int menuRes, ActionModeCallback callback) {
        this.menuRes = menuRes;
        this.callback = callback;
    }

    /** Starts the action mode; an icon colour of -1 leaves the icons untinted. */
    public void start(Activity activity, int iconColor) {
        this.activity = activity;
        this.iconColor = iconColor;
        // The platform calls onCreateActionMode, which inflates and stores the menu; a null result
        // leaves finish a no-op.
        actionMode = activity.startActionMode(this);
    }

    /**
     * Alias of start.
     */
    public void startActionMode(Activity activity, int iconColor) {
        start(activity, iconColor);
    }

    public void finish() {
        if (actionMode != null) {
            // Must be set before finishing, since onDestroyActionMode runs as a result and reads
            // the flag.
            finishing = true;
            actionMode.finish();
        }
    }

    /**
     * Alias of finish.
     */
    public void finishActionMode() {
        finish();
    }

    public void setItemVisible(int itemId, boolean visible) {
        final MenuItem item = findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Alias of setItemVisible.
     */
    public void setMenuItemVisible(int itemId, boolean visible) {
        setItemVisible(itemId, visible);
    }

    public void setItemEnabled(int itemId, boolean enabled) {
        final MenuItem item = findItem(itemId);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    public void setIcon(int itemId, Drawable icon) {
        final MenuItem item = findItem(itemId);
        if (item != null) {
            item.setIcon(icon);
        }
    }

    /**
     * Alias of setIcon.
     */
    public void setMenuItemIcon(int itemId, Drawable icon) {
        setIcon(itemId, icon);
    }

    public void setTitle(int itemId, int titleRes) {
        final MenuItem item = findItem(itemId);
        if (item != null) {
            item.setTitle(titleRes);
        }
    }

    /** Shows the colour as the item's icon. */
    public void setItemColor(int itemId, int color) {
        // Needs the activity stored by start to build the drawable; before start, nothing happens.
        if (activity != null) {
            setIcon(itemId, new ColorIndicatorDrawable(activity, iconColor, color));
        }
    }

    private MenuItem findItem(int itemId) {
        // The menu is null before the mode is created and after it is destroyed, so every setter
        // does nothing then.
        return menu != null ? menu.findItem(itemId) : null;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(menuRes, menu);
        this.menu = menu;
        if (iconColor != -1) {
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                if (item.getIcon() != null) {
                    // mutate() gives this item its own drawable state, so tinting doesn't change
                    // the same icon used elsewhere.
                    item.setIcon(ViewUtils.tintDrawable(item.getIcon().mutate(), iconColor));
                }
            }
        }
        // Called after the menu is stored, so the callback can already adjust items.
        callback.onActionModeCreated();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the platform that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return callback.onMenuItemClicked(item.getItemId());
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        // Dropping the menu turns later setter calls into no-ops.
        menu = null;
        // Only a mode closed by the user (not by finish()) is reported back.
        if (!finishing) {
            callback.destroyActionMode();
        }
        finishing = false;
    }
}
