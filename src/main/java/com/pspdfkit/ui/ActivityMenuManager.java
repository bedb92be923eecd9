/*
 * Builds the activity's action bar options menu from the activity configuration and tints its
 * icons according to the action bar theme. Icons are loaded once in the constructor, from a
 * default theme when the configuration has none. Items are dimmed or disabled when there is no
 * document or no outline. Clicks go to an ActivityMenuListener, which toggles views or starts
 * annotation editing. showMenu/hideMenu flip a flag and invalidate the menu so Android rebuilds it
 * through onCreateOptionsMenu. updateMenuIcons reads the item fields set during that rebuild, so
 * it only affects items already created.
 */
package com.pspdfkit.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import com.pspdfkit.R;
import com.pspdfkit.configuration.activity.PSPDFActivityConfiguration;
import com.pspdfkit.configuration.theming.ActionBarIconsThemeConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.SharedResources;

public class ActivityMenuManager {

    /**
     * These resource ids identify the added items and are matched in onOptionsItemSelected to
     * dispatch clicks.
     */
    public static final int MENU_OPTION_THUMBNAIL_GRID = R.id.pspdf__menu_option_thumbnail_grid;
    public static final int MENU_OPTION_SEARCH = R.id.pspdf__menu_option_search;
    public static final int MENU_OPTION_OUTLINE = R.id.pspdf__menu_option_outline;
    public static final int MENU_OPTION_EDIT_ANNOTATIONS = R.id.pspdf__menu_option_edit_annotations;

    /**
     * The same Drawable instances are reused on every menu rebuild, so alpha and color filters set
     * on them stay until they are set again.
     */
    private final Drawable thumbnailGridIcon;
    private final Drawable thumbnailGridIconActivated;

    private final Drawable outlineIcon;
    private final Drawable outlineIconActivated;
    private final Drawable searchIcon;
    private final Drawable searchIconActivated;
    private final Drawable editAnnotationsIcon;

    private final Activity owner;
    private final ActivityMenuListener listener;
    private final PSPDFActivityConfiguration activityConfiguration;
    //keep track of our menu items
    private MenuItem miThumbnailGrid;
    private MenuItem miOutline;
    private MenuItem miSearch;
    private MenuItem miEditAnnotations;

    /**
     * Never null after construction, because the constructor falls back to a default built from
     * the activity.
     */
    private ActionBarIconsThemeConfiguration abThemeConfig;

    /* Whether the menu currently should be shown. */
    private boolean showingMenu = true;

    public ActivityMenuManager(Activity owner, ActivityMenuListener listener,
                               PSPDFActivityConfiguration activityConfiguration) {
        this.owner = owner;
        this.listener = listener;
        this.activityConfiguration = activityConfiguration;

        ActionBarIconsThemeConfiguration abThemeConfig = activityConfiguration.getActionBarIconsThemeConfiguration();
        if (abThemeConfig == null) {
            abThemeConfig = new ActionBarIconsThemeConfiguration.Builder(owner).build();
        }
        this.abThemeConfig = abThemeConfig;

        // Later code null-checks each of these before setting alpha or a color filter on it.
        this.thumbnailGridIcon = ContextCompat.getDrawable(owner, abThemeConfig.getThumbnailGridIcon());
        this.thumbnailGridIconActivated = ContextCompat.getDrawable(owner, abThemeConfig.getThumbnailGridIconActivated());
        this.outlineIcon = ContextCompat.getDrawable(owner, abThemeConfig.getOutlineIcon());
        this.outlineIconActivated = ContextCompat.getDrawable(owner, abThemeConfig.getOutlineIconActivated());
        this.searchIcon = ContextCompat.getDrawable(owner, abThemeConfig.getSearchIcon());
        this.searchIconActivated = ContextCompat.getDrawable(owner, abThemeConfig.getSearchIconActivated());
        this.editAnnotationsIcon = ContextCompat.getDrawable(owner, abThemeConfig.getEditAnnotationsIcon());
    }

    /* Create menu items in the action bar. */
    public boolean onCreateOptionsMenu(Menu menu, final PSPDFDocument document) {
        // Clearing first keeps repeated calls from adding duplicate items, and it leaves the menu
        // empty when the menu is hidden.
        menu.clear();

        if (!showingMenu) {
            // Returning false from onCreateOptionsMenu tells Android not to display the menu.
            return false;
        }

        Resources resources = owner.getResources();

        boolean menuItemsAdded = false;

        // Annotation editing.
        boolean annotationEditingSupported = SharedResources.getConfig().isAnnotationEditingEnabled(owner, this.activityConfiguration.getConfiguration());
        if (annotationEditingSupported) {
            miEditAnnotations = menu.add(0, MENU_OPTION_EDIT_ANNOTATIONS, 0, resources.getString(R.string.pspdf__annotations));
            miEditAnnotations.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (editAnnotationsIcon != null) {
                // The annotations item is only dimmed (0x80 is about half opacity) when there is
                // no document; unlike the other items it is never disabled.
                editAnnotationsIcon.setAlpha(document != null ? 0xFF : 0x80);
            }

            menuItemsAdded = true;
        }

        //outline option
        if (activityConfiguration.isOutlineEnabled() || activityConfiguration.isAnnotationListEnabled()) {
            // The outline counts as empty when there is no document or it has zero outline
            // elements. This holds even when the item was added only because the annotation list
            // is enabled.
            boolean outlineIsEmpty = document == null || document.getInternal().outlineElements.size() == 0;

            miOutline = menu.add(0, MENU_OPTION_OUTLINE, 0, resources.getString(R.string.pspdf__activity_menu_outline));
            if (outlineIcon != null) {
                outlineIcon.setAlpha(outlineIsEmpty ? 0x80 : 0xFF);
            }
            if (miOutline != null) {
                if (outlineIsEmpty) {
                    // With an empty outline the item stays visible but is retitled and disabled.
                    miOutline.setTitle(R.string.pspdf__activity_menu_no_outline);
                }
                miOutline.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                miOutline.setEnabled(!outlineIsEmpty);
            }

            menuItemsAdded = true;
        }

        // Search.
        if (activityConfiguration.isSearchEnabled()) {
            miSearch = menu.add(0, MENU_OPTION_SEARCH, 0, resources.getString(R.string.pspdf__activity_menu_search));
            if (searchIcon != null) {
                searchIcon.setAlpha(document != null ? 0xFF : 0x80);
            }

            if (miSearch != null) {
                miSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                miSearch.setEnabled(document != null);
            }
            menuItemsAdded = true;
        }

        //pagegrid option.
        if (activityConfiguration.isThumbnailGridEnabled()) {
            miThumbnailGrid = menu.add(0, MENU_OPTION_THUMBNAIL_GRID, 0, resources.getString(R.string.pspdf__activity_menu_pagegrid));
            if (thumbnailGridIcon != null) {
                //gray out the list option if document == null.
                thumbnailGridIcon.setAlpha((document != null) ? 0xFF : 0x80);
            }
            if (miThumbnailGrid != null) {
                miThumbnailGrid.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                miThumbnailGrid.setEnabled(document != null);
            }
            menuItemsAdded = true;
        }

        // True if at least one item was added; with every option disabled the menu is not shown.
        return menuItemsAdded;
    }

    /* Handle menu clicks in the Action bar. */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        // The three view toggles return true to mark the click consumed. The annotation editing
        // item calls the listener yet returns false, as unknown ids do.
        if (itemId == MENU_OPTION_THUMBNAIL_GRID) {
            listener.toggleView(PSPDFViews.Type.VIEW_THUMBNAIL_GRID);
        } else if (itemId == MENU_OPTION_SEARCH) {
            listener.toggleView(PSPDFViews.Type.VIEW_SEARCH);
        } else if (itemId == MENU_OPTION_OUTLINE) {
            listener.toggleView(PSPDFViews.Type.VIEW_OUTLINE);
        } else if (itemId == MENU_OPTION_EDIT_ANNOTATIONS) {
            listener.startEditingAnnotations();
            return false;
        } else {
            return false;
        }

        return true;
    }

    /* Updates the color tint of all menu icons for the active view. */
    public void updateMenuIcons(PSPDFViews.Type activeViewType) {
        int normalColor = abThemeConfig.getIconsColor(),
            activeColor = abThemeConfig.getIconsColorActivated();

        // Only the item matching activeViewType gets its activated drawable; every other item
        // falls back to its normal icon.
        updateMenuIconState(miOutline, activeViewType == PSPDFViews.Type.VIEW_OUTLINE,
                            normalColor, activeColor, outlineIcon, outlineIconActivated);
        updateMenuIconState(miSearch, activeViewType == PSPDFViews.Type.VIEW_SEARCH,
                            normalColor, activeColor, searchIcon, searchIconActivated);
        updateMenuIconState(miThumbnailGrid, activeViewType == PSPDFViews.Type.VIEW_THUMBNAIL_GRID,
                            normalColor, activeColor, thumbnailGridIcon, thumbnailGridIconActivated);
        // The annotation editing item is never active and has no activated drawable, so it always
        // gets the normal icon.
        updateMenuIconState(miEditAnnotations, false,
                            normalColor, activeColor, editAnnotationsIcon, null);
    }

    private void updateMenuIconState(MenuItem menuItem, boolean activeState, int normalColor, int activeColor,
                                     Drawable normalDrawable, Drawable activeDrawable) {
        if (menuItem == null) {
            return;
        }

        // SRC_ATOP keeps the icon's shape and alpha while replacing its color with the theme
        // color.
        if (activeState && activeDrawable != null) {
            activeDrawable.setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP);
            menuItem.setIcon(activeDrawable);
        } else {
            if (normalDrawable != null) {
                normalDrawable.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
            }
            // If the normal drawable failed to load, the item is left with no icon.
            menuItem.setIcon(normalDrawable);
        }
    }

    public void hideMenu() {
        showingMenu = false;
        // invalidateOptionsMenu makes Android call onCreateOptionsMenu again, which reads
        // showingMenu.
        owner.invalidateOptionsMenu();
    }

    public void showMenu() {
        showingMenu = true;
        owner.invalidateOptionsMenu();
    }

    public int getIconsColor() {
        return abThemeConfig.getIconsColor();
    }

    public int getActiveIconsColor() {
        return abThemeConfig.getIconsColorActivated();
    }

    /**
     * Implemented by the host to react to menu clicks; toggleView receives the view type matching
     * the clicked item.
     */
    public interface ActivityMenuListener {

        void toggleView(PSPDFViews.Type viewType);

        void startEditingAnnotations();

    }

}
