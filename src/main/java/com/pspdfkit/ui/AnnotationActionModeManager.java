/*
 * Shows a contextual action mode for the annotation the user selects in a PSPDFFragment.
 * register() subscribes to selection events on the fragment's event bus, and each selection starts
 * the action mode or refreshes it for annotations found in the document. The menu offers delete,
 * edit (notes only) and a style picker for ink, free text and text markup annotations. The picker
 * dialog applies color and size changes to the annotation right away and saves it when the dialog
 * closes. An atomic flag guards against double starts and stops. The deselection subscription made
 * in onActionModeCreated is torn down in destroyActionMode, which also posts a command to clear
 * the selection.
 */
package com.pspdfkit.ui;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.FreeTextAnnotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.TextMarkupAnnotation;
import com.pspdfkit.configuration.theming.AnnotationToolbarThemeConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.Commands;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.framework.utilities.AnnotationResources;
import com.pspdfkit.framework.utilities.CollectionUtils;
import com.pspdfkit.framework.utilities.PDFLog;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.drawables.ColorIndicatorDrawable;
import com.pspdfkit.framework.views.page.utils.ActionModeController;
import com.pspdfkit.framework.views.page.utils.LegacyTextSelectionMenu;
import com.pspdfkit.framework.views.page.utils.TabletActionMode;
import com.pspdfkit.framework.views.picker.ColorPickerView2;
import com.pspdfkit.framework.views.picker.ColorPickerView2.PickerListener;
import com.pspdfkit.framework.views.picker.ColorPickerView2.PickerOptions;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Subscription;
import rx.functions.Action1;

class AnnotationActionModeManager implements ActionModeController.ActionModeCallback {

    private final FragmentActivity activity;
    private final DocumentModel document;
    private final AnnotationProvider annotationProvider;
    private final EventBus eventBus;

    private final ActionModeController actionMode;

    /**
     * getAndSet on this flag makes starting and destroying idempotent: only the first start opens
     * the action mode and only the first destroy tears it down.
     */
    private final AtomicBoolean actionModeActive = new AtomicBoolean(false);

    /**
     * Set by startActionMode and cleared by destroyActionMode; onMenuItemClicked requires it to be
     * non-null.
     */
    private Annotation currentlyActiveAnnotation = null;
    /**
     * Deselection subscription, created when the action mode is created and unsubscribed in
     * destroyActionMode.
     */
    private Subscription subscription;

    AnnotationToolbarThemeConfiguration annotationThemeConfiguration;

    private final PSPDFFragment fragment;

    /**
     * Throws IllegalStateException if the fragment has no document yet, so the manager can only be
     * built once a document is loaded.
     */
    AnnotationActionModeManager(PSPDFFragment fragment, AnnotationToolbarThemeConfiguration annotationThemeConfiguration) {

        this.fragment = fragment;
        activity = fragment.getActivity();
        this.annotationThemeConfiguration = annotationThemeConfiguration;

        final PSPDFDocument publicDocument = fragment.getDocument();
        if (publicDocument == null) {
            throw new IllegalStateException("document is null");
        }

        document = publicDocument.getInternal();
        annotationProvider = document.getAnnotationProvider();

        eventBus = fragment.getEventBus();

        // Both controllers inflate the same annotation options menu; AppCompat and ActionBar
        // activities get TabletActionMode, and any other activity gets LegacyTextSelectionMenu.
        if (CollectionUtils.isAppCompatActivity(activity) || CollectionUtils.isActionBarActivity(activity))
        {
            actionMode = new TabletActionMode(R.menu.pspdf__menu_annotation_options, this);
        } else
        {
            actionMode = new LegacyTextSelectionMenu(R.menu.pspdf__menu_annotation_options, this);
        }
    }

    /**
     * Events arrive on the main thread, and every OnAnnotationSelected event goes to
     * startActionMode on the new manager.
     */
    public static AnnotationActionModeManager register(final PSPDFFragment fragment, final AnnotationToolbarThemeConfiguration annotationThemeConfiguration)
    {
        final EventBus eventBus = fragment.getEventBus();
        final AnnotationActionModeManager manager = new AnnotationActionModeManager(fragment, annotationThemeConfiguration);

        eventBus.eventsWithTypeMainThread(Events.OnAnnotationSelected.class)
                .subscribe(new Action1<Events.OnAnnotationSelected>() {
                    @Override
                    public final void call(Events.OnAnnotationSelected event) {
                        manager.startActionMode(event.annotation);
                    }
                });
        return manager;
    }

    /**
     * Returns true only when a new action mode was opened. Example: selecting A opens it and
     * returns true; selecting B while active makes B current, refreshes icons and returns false.
     */
    public boolean startActionMode(Annotation annotation) {
        // Never show ActionBar for foreign annotations.
        if (!isAnnotationPartOfDocument(annotation)) {
            // The check runs before currentlyActiveAnnotation is set, so a rejected annotation
            // leaves the current one unchanged.
            return false;
        }
        currentlyActiveAnnotation = annotation;

        // getAndSet(true) reads and sets the flag in one step, so only one caller sees false and
        // starts the mode.
        if (!actionModeActive.getAndSet(true))
        {
            // Start a new action mode if none is active yet.
            actionMode.startActionMode(activity, -1);
            prepareMenuIcons(annotation);
            return true;
        }
        else
        {
            // Reinvalidate the action mode.
            prepareMenuIcons(annotation);
            return false;
        }
    }

    /**
     * The OK button and cancelling both call onPickerClosed before dismissing, so the annotation
     * is saved either way; picker changes were already applied while picking. The private
     * constructor limits subclasses to this class.
     */
    abstract class OnPickerClosedListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

        private OnPickerClosedListener() {}

        @Override
        public void onCancel(final DialogInterface dialog) {
            onPickerClosed(dialog);
            dialog.dismiss();
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            onPickerClosed(dialog);
            dialog.dismiss();
        }

        public abstract void onPickerClosed(DialogInterface dialog);

    }

    /**
     * Builds a cancelable dialog around a ColorPickerView2; the same listener object handles both
     * the positive button and cancellation.
     */
    private void showAnnotationStylePicker(@StringRes final int title, final PickerOptions options, final OnPickerClosedListener listener, final PickerListener pickerListener) {
        final ColorPickerView2 colorPickerView2 = new ColorPickerView2(activity, options, title);
        colorPickerView2.setPickerListener(pickerListener);

        new AlertDialog.Builder(activity)
                .setView(colorPickerView2)
                .setCancelable(true)
                .setPositiveButton("OK", listener)
                .setOnCancelListener(listener)
                .show();
    }

    private void showColorPickerForInkAnnotation(final InkAnnotation annotation) {
        final PickerOptions options = new PickerOptions();
        options.enableColorPicker = true;
        options.selectedColor = annotation.getColor();
        options.showPresets = true;
        // The float line width is truncated for the picker, so 2.7 shows as 2.
        options.selectedLineThickness = (int) annotation.getLineWidth();
        options.thicknessLabel = activity.getString(R.string.pspdf__picker_thickness);

        showAnnotationStylePicker(R.string.pspdf__edit_menu_ink, options, new OnPickerClosedListener() {
            @Override
            public void onPickerClosed(final DialogInterface dialog) {
                // The bounds are copied before and after saving so the page editor can move the
                // selection from the old box to the new one even if saving changes the
                // annotation's bounds.
                final RectF getBoundingBoxBefore = new RectF(annotation.getBoundingBox());
                saveAnnotation(annotation);
                final RectF getBoundingBoxAfter = new RectF(annotation.getBoundingBox());
                fragment.getPageEditorForPage(annotation.getPageNumber()).updateSelectionBounds(getBoundingBoxBefore, getBoundingBoxAfter);
            }
        }, new PickerListener() {
            @Override
            public void onColorPicked(final ColorPickerView2 view, final int selectedColor) {
                annotation.setColor(selectedColor);
                // Refreshing icons redraws the color indicator in the action mode with the new
                // color.
                prepareMenuIcons(annotation);
            }

            @Override
            public void onThicknessPicked(final ColorPickerView2 view, final int thickness) {
                annotation.setLineWidth(thickness);
            }
        });
    }

    private void showColorPickerForFreeTextAnnotation(final FreeTextAnnotation annotation) {
        final PickerOptions options = new PickerOptions();
        options.enableColorPicker = true;
        options.selectedColor = annotation.getColor();
        options.showPresets = true;
        // The picker's thickness control is reused for text size: it is seeded from the truncated
        // text size and writes back through setTextSize.
        options.selectedLineThickness = (int) annotation.getTextSize();
        options.thicknessLabel = activity.getString(R.string.pspdf__size);

        showAnnotationStylePicker(R.string.pspdf__edit_menu_freetext, options, new OnPickerClosedListener() {
            @Override
            public void onPickerClosed(final DialogInterface dialog) {
                saveAnnotation(annotation);
            }
        }, new PickerListener() {
            @Override
            public void onColorPicked(final ColorPickerView2 view, final int selectedColor) {
                // Free text changes the text color, which matches prepareMenuIcons reading
                // getTextColor for FREETEXT.
                annotation.setTextColor(selectedColor);
                prepareMenuIcons(annotation);
            }

            @Override
            public void onThicknessPicked(final ColorPickerView2 view, final int thickness) {
                annotation.setTextSize(thickness);
            }
        });
    }

    private void showColorPickerForTextMarkupAnnotation(final TextMarkupAnnotation annotation) {

        // Markup annotations get no thickness or presets; only color options are set.
        final PickerOptions options = new PickerOptions();
        options.enableColorPicker = true;
        options.enableDisableColorPicker = true;
        options.selectedColor = annotation.getColor();

        @StringRes int title = 0;
        switch (annotation.getType()) {
            case HIGHLIGHT:
                title = R.string.pspdf__edit_menu_highlight;
                break;
            case SQUIGGLY:
                title = R.string.pspdf__edit_menu_squiggly;
                break;
            case UNDERLINE:
                title = R.string.pspdf__edit_menu_underline;
                break;
            case STRIKEOUT:
                title = R.string.pspdf__edit_menu_strikeout;
                break;
            // Any other markup type is logged at verbose level and titled as a highlight, so the
            // dialog still opens.
            default:
                PDFLog.log(Log.VERBOSE, "AnnotationActionModeHandler", new IllegalStateException(), "Unknown markup annotation type. Defaulting to highlight.");
                title = R.string.pspdf__edit_menu_highlight;
                break;
        }

        showAnnotationStylePicker(title, options, new OnPickerClosedListener() {
            @Override
            public void onPickerClosed(final DialogInterface dialog) {
                saveAnnotation(annotation);
            }
        }, new PickerListener() {
            @Override
            public void onColorPicked(final ColorPickerView2 view, final int selectedColor) {
                annotation.setColor(selectedColor);
                prepareMenuIcons(annotation);
            }

            @Override
            public void onThicknessPicked(final ColorPickerView2 view, final int thickness) {
                // Do nothing.
            }
        });
    }

    private void prepareMenuIcons(Annotation annotation) {
        // The edit item is visible only for NOTE annotations.
        actionMode.setMenuItemVisible(R.id.pspdf__menu_annotation_options_edit, annotation.getType() == AnnotationType.NOTE);

        // The picker item is shown only for the six types that onMenuItemClicked can open a picker
        // for.
        if (!EnumSet.of(AnnotationType.INK, AnnotationType.FREETEXT, AnnotationType.HIGHLIGHT, AnnotationType.UNDERLINE, AnnotationType.SQUIGGLY, AnnotationType.STRIKEOUT).contains(annotation.getType()))
        {
            actionMode.setMenuItemVisible(R.id.pspdf__menu_annotation_options_picker, false);
        } else {
            actionMode.setMenuItemVisible(R.id.pspdf__menu_annotation_options_picker, true);
            // For a free text annotation the indicator shows the text color; for the other five
            // types it shows getColor().
            @ColorInt final int color = annotation.getType() == AnnotationType.FREETEXT ? ((FreeTextAnnotation) annotation).getTextColor() : annotation.getColor();
            final Drawable colorIndicator = new ColorIndicatorDrawable(activity, annotationThemeConfiguration.getIconsColor(), color);
            actionMode.setMenuItemIcon(R.id.pspdf__menu_annotation_options_picker, colorIndicator);
        }
        // Delete and edit icons are tinted with the theme's icon color each time the menu is
        // prepared, including on every color change.
        Drawable deleteIcon = ViewUtils.getTintedDrawable(activity,annotationThemeConfiguration.getTrashIcon(),annotationThemeConfiguration.getIconsColor());
        actionMode.setMenuItemIcon(R.id.pspdf__menu_annotation_options_delete,deleteIcon);

        Drawable editIcon = ViewUtils.getTintedDrawable(activity, R.drawable.pspdf__ic_edit, annotationThemeConfiguration.getIconsColor());
        actionMode.setMenuItemIcon(R.id.pspdf__menu_annotation_options_edit,editIcon);
    }

    private boolean isAnnotationPartOfDocument(final Annotation annotation) {
        // Looks the annotation up by page and object number; a null result means it is not part of
        // this document.
        final Annotation foundAnnotation = document.getAnnotation(annotation.getPageNumber(), annotation.getObjectNumber());
        return foundAnnotation != null;
    }

    @Override
    public boolean onMenuItemClicked(int itemId) {
        if (currentlyActiveAnnotation == null) {
            throw new IllegalStateException("Internal state is inconsistent! currentlyActiveAnnotation should not be null at this point.");
        }

        if (itemId == R.id.pspdf__menu_annotation_options_delete) {
            // Deletion ends the action mode, and destroyActionMode posts a command that clears the
            // selection.
            deleteAnnotation(currentlyActiveAnnotation);
            destroyActionMode();
            return true;
        } else if (itemId == R.id.pspdf__menu_annotation_options_edit) {
            // Opening the editor leaves the action mode active.
            eventBus.post(new Commands.ShowAnnotationEditor(currentlyActiveAnnotation, false));
            return true;
        } else if (itemId == R.id.pspdf__menu_annotation_options_picker) {
            // Types without a case here fall through to return false, marking the click as
            // unhandled.
            switch (currentlyActiveAnnotation.getType()) {
                case INK:
                    showColorPickerForInkAnnotation((InkAnnotation) currentlyActiveAnnotation);
                    return true;
                case FREETEXT:
                    showColorPickerForFreeTextAnnotation((FreeTextAnnotation) currentlyActiveAnnotation);
                    return true;
                case HIGHLIGHT:
                    // Intentional fall-through.
                case UNDERLINE:
                    // Intentional fall-through.
                case SQUIGGLY:
                    // Intentional fall-through.
                case STRIKEOUT:
                    showColorPickerForTextMarkupAnnotation((TextMarkupAnnotation) currentlyActiveAnnotation);
                    return true;
            }
        }

        return false;
    }

    private void saveAnnotation(final Annotation annotation) {
        // prepareForSave runs before the update is posted, so the posted update carries the
        // prepared annotation.
        annotation.prepareForSave();
        AnnotationResources.postAnnotationUpdate(activity, document, eventBus, annotation);
    }

    private void deleteAnnotation(final Annotation annotation) {
        // The removed annotation is still passed to postAnnotationUpdate after removal from its
        // page.
        annotationProvider.removeAnnotationFromPage(annotation);
        AnnotationResources.postAnnotationUpdate(activity, document, eventBus, annotation);
    }

    @Override
    public void destroyActionMode()
    {
        // getAndSet(false) makes repeated calls no-ops, so ClearSelectedAnnotations is posted at
        // most once per action mode.
        if (!actionModeActive.getAndSet(false))
        {
            // Nothing to do if no action mode is active.
            return;
        }

        actionMode.finishActionMode();

        currentlyActiveAnnotation = null;
        if (subscription != null)
        {
            subscription.unsubscribe();
            subscription = null;
        }
        eventBus.post(new Commands.ClearSelectedAnnotations());
    }

    @Override
    public void onActionModeCreated() {
        // Destroy action mode if annotation gets deselected.
        subscription = eventBus.eventsWithTypeMainThread(Events.OnAnnotationDeselected.class)
                .subscribe(new Action1<Events.OnAnnotationDeselected>() {
                    @Override
                    public void call(final Events.OnAnnotationDeselected event) {
                        if (!event.reselected)
                        {
                            actionMode.finishActionMode();
                        }
                    }
                });
    }
}
