/*
 * AnnotationStateManager switches the document view between annotation-creation modes and builds
 * the editing toolbar for each mode. enterEditingMode posts an exit command on the host event bus,
 * creates a fresh ActionModeCallback, wraps it in a page handler for the requested type, posts an
 * enter command carrying that handler, and records the type in shared preferences. When onEnter
 * runs with that handler, the callback becomes the manager's activeListener and activeHandler,
 * loads the stored color and thickness for the type, and sets up the icons, titles and visibility
 * of the action-mode menu. Menu clicks either open the color and thickness picker, whose choices
 * are saved through the manager, or re-enter editing mode with another type. onExit closes the
 * menu and clears the shared active fields.
 */
package com.pspdfkit.framework.views.document;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.annotations.AnnotationEditingConfiguration;
import com.pspdfkit.configuration.theming.AnnotationToolbarThemeConfiguration;
import com.pspdfkit.events.Commands;
import com.pspdfkit.framework.SharedResources;
import com.pspdfkit.framework.preferences.AnnotationPreferences;
import com.pspdfkit.framework.utilities.AnnotationResources;
import com.pspdfkit.framework.utilities.CollectionUtils;
import com.pspdfkit.framework.utilities.LicenseFeatureCache;
import com.pspdfkit.framework.utilities.PDFLog;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.drawables.ActivatedIconDrawable;
import com.pspdfkit.framework.views.drawables.ColorIndicatorDrawable;
import com.pspdfkit.framework.views.page.handler.FreeTextHandler;
import com.pspdfkit.framework.views.page.handler.HighlightHandler;
import com.pspdfkit.framework.views.page.handler.InkHandler;
import com.pspdfkit.framework.views.page.handler.NoteCreationHandler;
import com.pspdfkit.framework.views.page.handler.PageHandler;
import com.pspdfkit.framework.views.page.handler.SquigglyHandler;
import com.pspdfkit.framework.views.page.handler.StrikeOutHandler;
import com.pspdfkit.framework.views.page.handler.UnderlineHandler;
import com.pspdfkit.framework.views.page.utils.ActionModeController;
import com.pspdfkit.framework.views.page.utils.LegacyTextSelectionMenu;
import com.pspdfkit.framework.views.page.utils.TabletActionMode;
import com.pspdfkit.framework.views.picker.ColorPickerView2;
import com.pspdfkit.ui.PSPDFFragment;

/**
 * Manages transient editing state, recreates action bar as needed upon type changes.
 */
public class AnnotationStateManager {

    /** Interface for objects interested in events triggered by interaction with the action bar. */
    public interface EditingStateListener {
        /** Called when the editing mode is entered. */
        void onEnter(final PageHandler handler);

        /** Called when editing mode is exited. */
        void onExit();

        /** Called when a new color is selected. */
        void setColor(final int color);

        /** Returns the last selected color, if available*/
        int getColor();

        /** Called when a new thickness is selected. */
        void setThickness(final int thickness);

        /** Returns the last selected thickness, if available*/
        int getThickness();

        /** Called when a new annotation is being created and needs a creator. */
        void applyCreator(final Annotation annotation);
    }

    /**
     * Each enterEditingMode call creates one instance of this class. It links the page handler's
     * editing events to the toolbar's menu clicks and holds the color and thickness shown in the
     * toolbar.
     */
    final class ActionModeCallback implements EditingStateListener, ActionModeController.ActionModeListener {
        /* default */ final PSPDFFragment fragment;
        /* default */ ActionModeController menu;
        /**
         * Loaded from preferences in onEnter and replaced through setColor. It is copied into the
         * picker options when the color button is clicked.
         */
        private int color;
        /**
         * Same lifecycle as color: loaded per annotation type in onEnter, updated through
         * setThickness, and handed to the picker.
         */
        private int thickness;

        /**
         * TabletActionMode is chosen for AppCompat or ActionBar activities and
         * LegacyTextSelectionMenu for any other activity. If the fragment has no activity yet,
         * menu stays null.
         */
        public ActionModeCallback(final PSPDFFragment fragment) {
            this.fragment = fragment;

            final FragmentActivity activity = fragment.getActivity();

            if (activity != null) {
                if (CollectionUtils.isAppCompatActivity(activity) || CollectionUtils.isActionBarActivity(activity)) {
                    menu = new TabletActionMode(R.menu.pspdf__menu_edit_annotations, this);
                } else {
                    menu = new LegacyTextSelectionMenu(R.menu.pspdf__menu_edit_annotations, this);
                }
            }
        }

        @Override
        public final void onEnter(final PageHandler handler) {
            // These are set first so that the manager's setColor and setThickness, which the
            // picker calls, are forwarded to this callback.
            activeListener = this;
            activeHandler = handler;

            // The color is read per annotation type. If nothing is stored, the type's resource
            // color is used.
            color = preferences.getLastColor(activeHandler.getAnnotationType(), AnnotationResources.getAnnotationColor(fragment.getContext(),
                    handler.getAnnotationType()));

            // Text has a default thickness of 16.
            final int defaultThickness = handler.getAnnotationType() == AnnotationType.FREETEXT ? 16 : 10;
            // The key includes the type name and matches the key written by the manager's
            // setThickness, so the choice is kept across sessions. For example, INK reads
            // "edt_last_annot_thickness_INK" and falls back to 10, while FREETEXT falls back to
            // 16.
            thickness = preferences.sharedPreferences.getInt("edt_last_annot_thickness_" + activeHandler.getAnnotationType().name(), defaultThickness);

            final FragmentActivity activity = fragment.getActivity();
            // The action bar and color indicator are set up only when a menu was built and the
            // fragment is still attached to an activity.
            if (menu != null && activity != null) {
                // Create new action bar without a title.
                menu.start(activity, -1);

                // Show color indicator.
                final boolean hasPicker = (handler.getPickerOptions() != null);
                final ColorIndicatorDrawable indicator = new ColorIndicatorDrawable(fragment.getContext(),
                        toolbarTheme.getIconsColor(), color);
                // If the handler offers no picker options, the indicator is dimmed to alpha 0x64
                // (100 of 255) and the color item is disabled along with it.
                indicator.setAlpha(hasPicker ? 0xff : 0x64);
                menu.setItemEnabled(R.id.pspdf__menu_color, hasPicker);
                menu.setIcon(R.id.pspdf__menu_color, indicator);
            }

            final AnnotationType type = handler.getAnnotationType();

            assert menu != null;
            final Context context = fragment.getContext();
            // The markup button stands for one of the four text markup types. If the active type
            // is one of them, the button shows it as activated. Otherwise it shows the last used
            // markup type in the normal tint.
            final boolean isMarkupType = isMarkupType(type);
            final AnnotationType markupType;
            if (isMarkupType) {
                markupType = type;
            } else {
                // If the current selected annotation is NOT an eligible markup type, get the last used markup type from the preferences.
                final int lastMarkupIdx = preferences.sharedPreferences.getInt("edt_last_markup_annot", defaultMarkupType.ordinal());
                // The bounds check protects against a stored ordinal that no longer maps to an
                // enum value. For example, a stored 99 with fewer AnnotationType values falls back
                // to HIGHLIGHT.
                if (lastMarkupIdx >= 0 && lastMarkupIdx < AnnotationType.values().length)
                    markupType = AnnotationType.values()[lastMarkupIdx];
                else
                    markupType = defaultMarkupType;
            }
            @DrawableRes int markupRes;
            // Any type other than the four markup types gets the highlight icon.
            switch (markupType) {
                case HIGHLIGHT:
                    markupRes = toolbarTheme.getHighlightIcon();
                    break;
                case SQUIGGLY:
                    markupRes = toolbarTheme.getSquigglyIcon();
                    break;
                case UNDERLINE:
                    markupRes = toolbarTheme.getUnderlineIcon();
                    break;
                case STRIKEOUT:
                    markupRes = toolbarTheme.getStrikeOutIcon();
                    break;
                default:
                    markupRes = toolbarTheme.getHighlightIcon();
                    break;
            }

            final Drawable markupDrawable;
            if (isMarkupType) {
                // The activated drawable marks the markup button as the current mode.
                markupDrawable = new ActivatedIconDrawable(context, markupRes, toolbarTheme.getActivatedIconsColor());
            } else {
                // mutate() gives this drawable its own state, so the color filter does not tint
                // other drawables loaded from the same resource.
                markupDrawable = ContextCompat.getDrawable(context, markupRes);
                markupDrawable.mutate().setColorFilter(toolbarTheme.getIconsColor(), PorterDuff.Mode.SRC_ATOP);
            }

            // createIconDrawable marks a button as activated only if it matches the handler's
            // type, so at most one of these three buttons is highlighted.
            final Drawable freeText = createIconDrawable(context, toolbarTheme.getFreeTextIcon(), type == AnnotationType.FREETEXT);
            final Drawable ink = createIconDrawable(context, toolbarTheme.getInkIcon(), type == AnnotationType.INK);
            final Drawable note = createIconDrawable(context, toolbarTheme.getNoteIcon(), type == AnnotationType.NOTE);

            // Update menu icons and state.
            menu.setIcon(R.id.pspdf__menu_markup, markupDrawable);
            // The title follows markupType, the same type whose icon the markup button shows.
            menu.setTitle(R.id.pspdf__menu_markup, getMenuTitle(markupType));

            menu.setIcon(R.id.pspdf__menu_note, note);
            menu.setIcon(R.id.pspdf__menu_ink, ink);
            menu.setIcon(R.id.pspdf__menu_freetext, freeText);

            // Hide menu items that are not part of the editing configuration.
            final PSPDFConfiguration config = fragment.getConfiguration();
            // This local copy shadows the field for the visibility calls below.
            final ActionModeController menu = this.menu;
            final LicenseFeatureCache licenseFeatureCache = SharedResources.getConfig();
            // Each tool button is shown only if the license cache and configuration allow editing
            // that type. The combined markup button is shown if any of the four markup types is
            // allowed.
            menu.setItemVisible(R.id.pspdf__menu_freetext, licenseFeatureCache.canEditAnnotationType(fragment.getContext(), config, AnnotationType.FREETEXT));
            menu.setItemVisible(R.id.pspdf__menu_ink, licenseFeatureCache.canEditAnnotationType(fragment.getContext(), config, AnnotationType.INK));
            menu.setItemVisible(R.id.pspdf__menu_note, licenseFeatureCache.canEditAnnotationType(fragment.getContext(), config, AnnotationType.NOTE));
            menu.setItemVisible(R.id.pspdf__menu_highlight, licenseFeatureCache.canEditAnnotationType(fragment.getContext(), config, AnnotationType.HIGHLIGHT));
            menu.setItemVisible(R.id.pspdf__menu_squiggly, licenseFeatureCache.canEditAnnotationType(fragment.getContext(), config, AnnotationType.SQUIGGLY));
            menu.setItemVisible(R.id.pspdf__menu_underline, licenseFeatureCache.canEditAnnotationType(fragment.getContext(), config, AnnotationType.UNDERLINE));
            menu.setItemVisible(R.id.pspdf__menu_strikeout, licenseFeatureCache.canEditAnnotationType(fragment.getContext(), config, AnnotationType.STRIKEOUT));
            menu.setItemVisible(R.id.pspdf__menu_markup, licenseFeatureCache.canEditAnnotationType(fragment.getContext(), config, AnnotationType.HIGHLIGHT) ||
                    licenseFeatureCache.canEditAnnotationType(fragment.getContext(), config, AnnotationType.SQUIGGLY) ||
                    licenseFeatureCache.canEditAnnotationType(fragment.getContext(), config, AnnotationType.UNDERLINE) ||
                    licenseFeatureCache.canEditAnnotationType(fragment.getContext(), config, AnnotationType.STRIKEOUT));
        }

        @Override
        public final void onExit() {
            // menu is null when no activity existed at construction, so finishing it is skipped in
            // that case.
            if (menu != null) {
                menu.finish();
            }
            // Clearing these fields makes getActiveType return NONE until another onEnter call.
            activeListener = null;
            activeHandler = null;
        }

        /**
         * No setup is needed when the action mode is created, because onEnter configures the menu
         * after start.
         */
        @Override
        public final void onActionModeCreated() {
        }

        @Override
        public final int getColor() {
            return color;
        }

        @Override
        public final void setColor(final int color) {
            this.color = color;
        }

        @Override
        public final int getThickness() {
            return thickness;
        }

        @Override
        public final void setThickness(final int thickness) {
            this.thickness = thickness;
        }

        @Override
        public final void applyCreator(final Annotation annotation) {
            // The first match wins: an existing creator, then the configured default creator name,
            // then the creator name stored in AnnotationPreferences. If no shared context is
            // available, the creator is left unset.
            if (annotation.getCreator() != null) {
                // The creator has already been set, nothing to do here.
                return;
            }

            if (editingConfiguration.getDefaultCreatorName() != null) {
                annotation.setCreator(editingConfiguration.getDefaultCreatorName());
                return;
            }

            final Context context = SharedResources.getContext();
            if (context != null) {
                annotation.setCreator(AnnotationPreferences.getInstance(context).getCreatorName(null));
            }
        }

        /**
         * Returns true for every item id it handles and false otherwise, so the controller can
         * pass other items on.
         */
        @Override
        public final boolean onMenuItemClicked(final int itemId) {
            if (itemId == R.id.pspdf__menu_color) {
                // Show style picker.
                final ColorPickerView2.PickerOptions pickerOptions = activeHandler.getPickerOptions();
                assert pickerOptions != null;
                pickerOptions.color = color;
                pickerOptions.thickness = thickness;

                final ColorPickerView2 pickerView = new ColorPickerView2(fragment.getContext(), pickerOptions, getMenuTitle(activeHandler.getAnnotationType()));
                // The OK button only dismisses the dialog. Color and thickness choices take effect
                // immediately through the picker listener below.
                new AlertDialog.Builder(fragment.getContext(), R.style.pspdf__Dialog_Light)
                        .setView(pickerView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(true)
                        .show();
                // The listener is attached after the dialog is shown. Each pick updates the
                // toolbar and the stored preference right away.
                pickerView.setPickerListener(new ColorPickerView2.PickerListener() {
                    @Override
                    public final void onColorPicked(final ColorPickerView2 picker, final int color) {
                        // Update color indicator.
                        if (menu == null) {
                            return;
                        }

                        // The new indicator keeps the default alpha. The color item can only be
                        // clicked when picker options exist, so the indicator is not meant to look
                        // dimmed here.
                        menu.setIcon(R.id.pspdf__menu_color, new ColorIndicatorDrawable(fragment.getContext(), toolbarTheme.getIconsColor(), color));

                        // The manager saves the color under the active type's key and then calls
                        // activeListener.setColor. This updates this callback's color field when
                        // it is the active listener.
                        AnnotationStateManager.this.setColor(color);
                    }

                    @Override
                    public final void onThicknessPicked(final ColorPickerView2 picker, final int thickness) {
                        // Like color, thickness is saved by the manager and then forwarded to the
                        // active listener.
                        AnnotationStateManager.this.setThickness(thickness);
                    }
                });

                return true;
            } else if (itemId == R.id.pspdf__menu_highlight) {
                // Choosing a type here starts a new mode. enterEditingMode ends this action mode
                // through the event bus and builds a new callback and handler.
                enterEditingMode(AnnotationType.HIGHLIGHT);
                return true;
            } else if (itemId == R.id.pspdf__menu_squiggly) {
                enterEditingMode(AnnotationType.SQUIGGLY);
                return true;
            } else if (itemId == R.id.pspdf__menu_strikeout) {
                enterEditingMode(AnnotationType.STRIKEOUT);
                return true;
            } else if (itemId == R.id.pspdf__menu_underline) {
                enterEditingMode(AnnotationType.UNDERLINE);
                return true;
            } else if (itemId == R.id.pspdf__menu_note) {
                enterEditingMode(AnnotationType.NOTE);
                return true;
            } else if (itemId == R.id.pspdf__menu_freetext) {
                enterEditingMode(AnnotationType.FREETEXT);
                return true;
            } else if (itemId == R.id.pspdf__menu_ink) {
                enterEditingMode(AnnotationType.INK);
                return true;
            }

            return false;
        }

        /**
         * Posts the same ExitSpecialMode command that enterEditingMode sends before it enters a
         * new mode.
         */
        @Override
        public final void destroyActionMode() {
            // Exit editing mode.
            host.eventBus.post(new Commands.ExitSpecialMode());
        }

        /**
         * The selected icon uses the theme's activated color. Every other icon is tinted with the
         * normal icons color.
         */
        private Drawable createIconDrawable(final Context context, @DrawableRes final int resId, final boolean selected) {
            final int iconsColor = toolbarTheme.getIconsColor();
            final int activatedIconsColor = toolbarTheme.getActivatedIconsColor();

            if (selected) {
                return new ActivatedIconDrawable(context, resId, activatedIconsColor);
            } else {
                return ViewUtils.getTintedDrawable(context, resId, iconsColor);
            }
        }

        /**
         * NOTE and any type not listed here fall back to the generic annotations string. The
         * result is used for the markup button title and the picker dialog title.
         */
        private int getMenuTitle(final AnnotationType type) {
            switch (type) {
                case INK:
                    return R.string.pspdf__edit_menu_ink;
                case HIGHLIGHT:
                    return R.string.pspdf__edit_menu_highlight;
                case SQUIGGLY:
                    return R.string.pspdf__edit_menu_squiggly;
                case UNDERLINE:
                    return R.string.pspdf__edit_menu_underline;
                case STRIKEOUT:
                    return R.string.pspdf__edit_menu_strikeout;
                case FREETEXT:
                    return R.string.pspdf__edit_menu_freetext;
                default:
                    return R.string.pspdf__annotations;
            }
        }
    }

    /**
     * Used by onEnter when no valid stored markup type exists.
     */
    private static final AnnotationType defaultMarkupType = AnnotationType.HIGHLIGHT;
    /**
     * Used by enterDefaultMode when the preferences return no last annotation type.
     */
    private static final AnnotationType defaultAnnotationType = AnnotationType.HIGHLIGHT;

    private final PSPDFFragment fragment;
    private final AnnotationEditingConfiguration editingConfiguration;
    /* default */ final AnnotationToolbarThemeConfiguration toolbarTheme;
    /* default */ final AnnotationPreferences preferences;
    private final DocumentView host;
    /* default */ EditingStateListener activeListener;
    protected PageHandler activeHandler;

    public AnnotationStateManager(final PSPDFFragment fragment, final AnnotationEditingConfiguration editingConfiguration,
                                  final AnnotationToolbarThemeConfiguration toolbarTheme, final DocumentView host) {
        this.fragment = fragment;
        this.editingConfiguration = editingConfiguration;
        this.toolbarTheme = toolbarTheme;
        this.host = host;
        this.preferences = AnnotationPreferences.getInstance(fragment.getContext());
    }

    /**
     * Reports NONE whenever no handler is active.
     */
    public final AnnotationType getActiveType() {
        return activeHandler != null ? activeHandler.getAnnotationType() : AnnotationType.NONE;
    }

    /**
     * Reopens the type returned by preferences for the last annotation, falling back to HIGHLIGHT.
     */
    public final void enterDefaultMode() {
        enterEditingMode(preferences.getLastAnnotationType(defaultAnnotationType));
    }

    /**
     * The exit command is posted first, so any current mode ends before the new handler is posted.
     * For an unsupported type such as NONE, the method logs and returns after that exit. Editing
     * mode then stays closed and the preferences are not changed.
     */
    public final void enterEditingMode(final AnnotationType type) {
        // Exit editing mode.
        host.eventBus.post(new Commands.ExitSpecialMode());

        // Create the action mode callback.
        final ActionModeCallback listener = new ActionModeCallback(fragment);

        // Enter editing mode.
        final PageHandler handler;
        switch (type) {
            case HIGHLIGHT:
                handler = new HighlightHandler(listener);
                break;
            case SQUIGGLY:
                handler = new SquigglyHandler(listener);
                break;
            case UNDERLINE:
                handler = new UnderlineHandler(listener);
                break;
            case STRIKEOUT:
                handler = new StrikeOutHandler(listener);
                break;
            case NOTE:
                // Only the note and free text handlers receive the fragment's context.
                handler = new NoteCreationHandler(fragment.getContext(), listener);
                break;
            case FREETEXT:
                handler = new FreeTextHandler(fragment.getContext(), listener);
                break;
            case INK:
                handler = new InkHandler(listener);
                break;
            default:
                PDFLog.log(Log.VERBOSE, "PSPDFKit.AnnotationStateManager", "Cannot enter editing mode for " + type.toString());
                return;
        }

        // Posting the handler starts the new mode. The callback's onEnter is expected to receive
        // the same handler.
        host.eventBus.post(new Commands.EnterSpecialMode(handler));

        // Save most recently used annotation mode.
        preferences.sharedPreferences.edit().putInt("edt_last_annot", type.ordinal()).apply();

        if (isMarkupType(type)) {
            // Only markup types are written to this key, so onEnter's fallback reads a markup type
            // unless the stored value is out of range.
            preferences.sharedPreferences.edit().putInt("edt_last_markup_annot", type.ordinal()).apply();
        }
    }

    /**
     * activeHandler is dereferenced without a null check, so this must be called while an editing
     * mode is active. The color is stored per type, for example "edt_last_annot_color_INK", and
     * then pushed to the active listener.
     */
    public final void setColor(final int newColor) {
        preferences.sharedPreferences.edit().putInt("edt_last_annot_color_" + activeHandler.getAnnotationType().name(), newColor).apply();
        if (activeListener != null) {
            activeListener.setColor(newColor);
        }
    }

    /**
     * Same precondition as setColor. The stored key matches the one onEnter reads, so the
     * thickness is restored the next time this type is used.
     */
    public final void setThickness(final int newThickness) {
        preferences.sharedPreferences.edit().putInt("edt_last_annot_thickness_" + activeHandler.getAnnotationType().name(), newThickness).apply();
        if (activeListener != null) {
            activeListener.setThickness(newThickness);
        }
    }

    /**
     * These four text markup types share the combined markup button and the
     * "edt_last_markup_annot" preference.
     */
    private static boolean isMarkupType(final AnnotationType type) {
        return type == AnnotationType.HIGHLIGHT ||
                type == AnnotationType.UNDERLINE ||
                type == AnnotationType.SQUIGGLY ||
                type == AnnotationType.STRIKEOUT;
    }
}
