/*
 * Edits an annotation's text in a dialog whose toolbar, text area and picker panel are all colored
 * from the annotation's color. The view is built once, including rows of icon buttons from
 * ICON_NAMES. bindAnnotation copies the annotation into the view whenever both exist, so it works
 * whichever of onCreateView and onAnnotationChanged comes first. Color and icon picks are written
 * to the annotation immediately, while the typed text is written back only on dismiss or cancel.
 * The picker panel slides open or closed by animating its height, one animation at a time.
 */
package com.pspdfkit.framework.annotations.editors;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.framework.utilities.AnnotationResources;
import com.pspdfkit.framework.utilities.ContrastColors;
import com.pspdfkit.framework.utilities.OneShotPreDrawListener;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.picker.ColorPickerView;

public final class NoteAnnotationEditorFragment extends AnnotationEditorFragment {
    /** Background color used when the annotation has no color. */
    private static final int DEFAULT_COLOR = Color.rgb(230, 230, 230);
    /** Note icon names offered in the picker, six per row. */
    static final String[] ICON_NAMES = new String[]{"Comment", "RightPointer", "RightArrow", "Check", "Circle", "Cross", "Insert", "NewParagraph", "Note", "Paragraph", "Help", "Star"};
    /**
     * Package-visible because NoteEditorPreDrawListener reads it to start the expand animation.
     */
    LinearLayout pickersLayout;
    /**
     * Null until onAnnotationChanged delivers an annotation; bindAnnotation does nothing while it
     * is null.
     */
    private Annotation annotation;
    private boolean isNoteAnnotation;
    /**
     * Holds the views in the same order as ICON_NAMES, so index i in both refers to the same icon.
     */
    private View[] iconViews = new View[ICON_NAMES.length];
    private EditText contentsEditText;
    private Toolbar toolbar;
    private ScrollView contentsScrollView;
    /**
     * Non-null only while a height animation runs. togglePickers ignores taps until the end
     * listener clears it.
     */
    private ValueAnimator pickerAnimator;

    /**
     * Applies the final visibility when the height animation ends and clears pickerAnimator so the
     * next toggle can start.
     */
    class PickerAnimationEndListener extends AnimatorListenerAdapter {
        final View view;
        final int visibility;

        PickerAnimationEndListener(View view, int visibility) {
            this.view = view;
            this.visibility = visibility;
        }

        @Override
        public final void onAnimationEnd(Animator animator) {
            this.view.setVisibility(this.visibility);
            NoteAnnotationEditorFragment.this.pickerAnimator = null;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.pspdf__note_annotation_editor, viewGroup);
        this.toolbar = (Toolbar) linearLayout.findViewById(R.id.pspdf__note_annotation_editor_toolbar);
        this.toolbar.inflateMenu(R.menu.pspdf__menu_note_annotation_editor);
        this.toolbar.setNavigationIcon(ViewUtils.tintDrawable(this.toolbar.getNavigationIcon(), Color.WHITE));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NoteAnnotationEditorFragment.this.dismiss();
            }
        });
        this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.pspdf__note_annotation_editor_toolbar_edit) {
                    NoteAnnotationEditorFragment.this.togglePickers();
                } else if (itemId == R.id.pspdf__note_annotation_editor_toolbar_delete) {
                    // The flag is set before dismissing so onDismiss reports the delete request to
                    // the listener.
                    NoteAnnotationEditorFragment.this.deleteOnDismiss = true;
                    NoteAnnotationEditorFragment.this.dismiss();
                }
                return true;
            }
        });
        Menu menu = this.toolbar.getMenu();
        // Every menu icon is tinted white to match the navigation icon.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setIcon(ViewUtils.tintDrawable(item.getIcon(), Color.WHITE));
        }
        this.contentsScrollView = (ScrollView) linearLayout.findViewById(R.id.pspdf__note_annotation_editor_contents_scrollview);
        this.contentsEditText = (EditText) linearLayout.findViewById(R.id.pspdf__note_annotation_editor_contents);
        this.contentsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                // When the text field gains focus the picker panel closes; losing focus does
                // nothing.
                if (hasFocus) {
                    NoteAnnotationEditorFragment.this.hidePickers();
                }
            }
        });
        this.pickersLayout = (LinearLayout) linearLayout.findViewById(R.id.pspdf__note_annotation_editor_pickers);
        // Reopens the picker panel after recreation if it was open; otherwise the panel keeps its
        // layout's visibility.
        if (savedInstanceState != null && savedInstanceState.getBoolean("NoteAnnotationEditor_pickerShown", false)) {
            this.pickersLayout.setVisibility(View.VISIBLE);
        }
        ((ColorPickerView) linearLayout.findViewById(R.id.pspdf__note_annotation_editor_color_picker)).setOnColorPickedListener(new ColorPickerView.OnColorPickedListener() {
            @Override
            public final void onColorPicked(int color) {
                // The color goes straight into the annotation, and updateColors then recolors
                // every part of the dialog.
                NoteAnnotationEditorFragment.this.annotation.setColor(color);
                NoteAnnotationEditorFragment.this.updateColors();
            }
        });
        // Rows hold six icons each, so 12 names give ceil(2.0) = 2 rows; 13 names would give 3
        // rows with one icon in the last.
        int rowCount = (int) Math.ceil(ICON_NAMES.length / 6.0f);
        for (int i = 0; i < rowCount; i++) {
            LinearLayout rowLayout = (LinearLayout) layoutInflater.inflate(R.layout.pspdf__note_annotation_editor_picker_row, this.pickersLayout, false);
            this.pickersLayout.addView(rowLayout, i);
            // Row i covers indexes from i*6 up to but not including min(length, (i+1)*6), so row 1
            // covers 6 to 11.
            for (int iconIndex = i * 6; iconIndex < Math.min(ICON_NAMES.length, (i + 1) * 6); iconIndex++) {
                final String iconName = ICON_NAMES[iconIndex];
                int noteIconResource = AnnotationResources.getNoteIconResource(iconName);
                ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.pspdf__note_annotation_editor_icon_item, rowLayout, false);
                // The tag keeps the icon's drawable resource id.
                imageView.setTag(Integer.valueOf(noteIconResource));
                rowLayout.addView(imageView);
                this.iconViews[iconIndex] = imageView;
                imageView.setImageResource(noteIconResource);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ((NoteAnnotation) NoteAnnotationEditorFragment.this.annotation).setIconName(iconName);
                        NoteAnnotationEditorFragment.this.updateSelectedIcon();
                    }
                });
            }
        }
        // Binds now in case the annotation arrived before the view was created.
        bindAnnotation();
        return linearLayout;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The keyboard is offered only when the picker panel is closed.
        if (this.pickersLayout.getVisibility() != View.VISIBLE) {
            // Posting runs the focus request on a later pass of the UI thread, after onResume has
            // returned.
            this.contentsEditText.post(new Runnable() {
                @Override
                public final void run() {
                    // Only a null or empty text gets focus and the keyboard; existing text is left
                    // unfocused.
                    if (NoteAnnotationEditorFragment.this.annotation != null && (NoteAnnotationEditorFragment.this.annotation.getContents() == null || NoteAnnotationEditorFragment.this.annotation.getContents().isEmpty())) {
                        NoteAnnotationEditorFragment.this.contentsEditText.requestFocus();
                        // Places the cursor after the last character.
                        NoteAnnotationEditorFragment.this.contentsEditText.setSelection(NoteAnnotationEditorFragment.this.contentsEditText.getText().length(), NoteAnnotationEditorFragment.this.contentsEditText.getText().length());
                        ((InputMethodManager) NoteAnnotationEditorFragment.this.getContext().getSystemService("input_method")).showSoftInput(NoteAnnotationEditorFragment.this.contentsEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }
    }

    @Override
    public final void dismiss() {
        // The text is copied into the annotation before dismissing, so the listener sees the
        // edited contents.
        this.annotation.setContents(this.contentsEditText.getText().toString());
        super.dismiss();
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Cancelling also keeps the typed text and then reports through onDismiss, as a normal
        // dismissal does.
        this.annotation.setContents(this.contentsEditText.getText().toString());
        onDismiss(dialogInterface);
    }

    @Override
    protected final void onAnnotationChanged(Annotation annotation) {
        // Rebinds only for an annotation not equal to the current one. Repeated delivery of the
        // same annotation therefore does not overwrite text that is being typed.
        if (this.annotation == null || !this.annotation.equals(annotation)) {
            this.annotation = annotation;
            // Only notes get the icon pickers and the edit menu item.
            this.isNoteAnnotation = this.annotation instanceof NoteAnnotation;
            bindAnnotation();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Records whether the pickers are open so onCreateView can reopen them.
        bundle.putBoolean("NoteAnnotationEditor_pickerShown", this.pickersLayout.getVisibility() == View.VISIBLE);
    }

    private void bindAnnotation() {
        if (this.annotation != null && this.contentsEditText != null) {
            // A color of 0 counts as no color and is replaced by the default gray.
            int color = this.annotation.getColor() != 0 ? this.annotation.getColor() : DEFAULT_COLOR;
            this.contentsEditText.setText(this.annotation.getContents());
            // The text color contrasts with the background; the toolbar uses a darker shade and
            // the pickers a lighter shade of the same color.
            this.contentsEditText.setTextColor(ContrastColors.getContrastColor(getContext(), color));
            this.contentsScrollView.setBackgroundColor(color);
            this.toolbar.setTitle(this.annotation.getSubject());
            this.toolbar.setBackgroundColor(ContrastColors.getDarkOverlayColor(color));
            if (this.isNoteAnnotation) {
                this.pickersLayout.setBackgroundColor(ContrastColors.getLightOverlayColor(color));
                updateSelectedIcon();
                // For notes the edit item is shown; for other types it is hidden below.
                this.toolbar.getMenu().findItem(R.id.pspdf__note_annotation_editor_toolbar_edit).setVisible(true);
                return;
            }
            // Other annotation types get no edit item, so the pickers cannot be opened from the
            // toolbar.
            this.toolbar.getMenu().findItem(R.id.pspdf__note_annotation_editor_toolbar_edit).setVisible(false);
        }
    }

    private void updateSelectedIcon() {
        // An icon name that is null or not in ICON_NAMES leaves every icon unselected.
        String iconName = ((NoteAnnotation) this.annotation).getIconName();
        for (int i = 0; i < ICON_NAMES.length; i++) {
            this.iconViews[i].setSelected(ICON_NAMES[i].equals(iconName));
        }
    }

    private void updateColors() {
        // Unlike bindAnnotation, this applies no fallback for 0. It is only called after a color
        // has just been picked.
        int color = this.annotation.getColor();
        int lightOverlayColor = ContrastColors.getLightOverlayColor(color);
        int darkOverlayColor = ContrastColors.getDarkOverlayColor(color);
        int contrastColor = ContrastColors.getContrastColor(getContext(), color);
        this.contentsEditText.setTextColor(contrastColor);
        ViewUtils.crossfadeBackground(this.contentsScrollView, new ColorDrawable(color));
        ViewUtils.crossfadeBackground(this.pickersLayout, new ColorDrawable(lightOverlayColor));
        ViewUtils.crossfadeBackground(this.toolbar, new ColorDrawable(darkOverlayColor));
    }

    private void hidePickers() {
        // Hiding animates from the current height down to 0 and then sets GONE.
        if (this.pickersLayout.getVisibility() == View.VISIBLE) {
            animatePickers(this.pickersLayout, View.GONE, this.pickersLayout.getHeight(), 0);
        }
    }

    /** Animates the view's height through the given values and applies the visibility when done. */
    void animatePickers(final View view, int visibility, int... heights) {
        // The heights are animation keyframes, so (0, 480) grows the view from 0 to 480 px. The
        // last animated height stays in the layout params after the animation ends.
        this.pickerAnimator = ValueAnimator.ofInt(heights);
        this.pickerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the height into the layout params, and requestLayout makes it
                // take effect.
                view.getLayoutParams().height = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                view.requestLayout();
            }
        });
        this.pickerAnimator.addListener(new PickerAnimationEndListener(view, visibility));
        this.pickerAnimator.start();
    }

    private void togglePickers() {
        // Taps during a running animation are ignored.
        if (this.pickerAnimator == null) {
            if (this.pickersLayout.getVisibility() == View.VISIBLE) {
                hidePickers();
                return;
            }
            if (this.pickersLayout.getVisibility() != View.VISIBLE) {
                Context context = getContext();
                Dialog dialog = getDialog();
                // Closes the keyboard for whichever view in the dialog has focus, if any.
                if (!(context == null || dialog == null || dialog.getCurrentFocus() == null)) {
                    ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
                }
                this.contentsEditText.clearFocus();
                // WRAP_CONTENT undoes the height of 0 left by an earlier hide, so the next measure
                // gives the panel's full height.
                this.pickersLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                this.pickersLayout.setVisibility(View.VISIBLE);
                View view = this.pickersLayout;
                // The expand animation starts once the pickers' height has been measured.
                view.getViewTreeObserver().addOnPreDrawListener(new OneShotPreDrawListener(view, new NoteEditorPreDrawListener(this)));
            }
        }
    }
}
