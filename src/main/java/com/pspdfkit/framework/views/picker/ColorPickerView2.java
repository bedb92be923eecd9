/*
 * Builds an annotation tool's style picker as a vertical stack: a title, then a ColorPickerView
 * row if either colour flag is set, then an optional label and a thickness SeekBar. The options
 * are read once in the constructor, and later changes to the PickerOptions object have no effect.
 * Colour clicks and thickness changes made by the user both go to the single PickerListener,
 * together with this picker so one listener can serve several pickers.
 */
package com.pspdfkit.framework.views.picker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pspdfkit.framework.utilities.ViewUtils;

/**
 * Style picker of an annotation tool: a title, colour swatches and a thickness (or size) slider.
 */
public final class ColorPickerView2 extends LinearLayout {

    /**
     * What the picker shows. Two generations of callers fill it: showColors / color / thickness and
     * enableColorPicker / selectedColor / selectedLineThickness name the same options.
     */
    public static final class PickerOptions {
        /**
         * The old and new option names are combined only by the constructor: a flag from either
         * generation enables a section, and a non-zero thickness wins over selectedLineThickness.
         */
        public boolean showColors;
        public boolean showThickness;
        public boolean forTextMarkup;
        public String title;
        public String thicknessLabel;
        public int color;
        public int thickness;

        public boolean enableColorPicker;
        public boolean enableDisableColorPicker;
        public boolean showPresets;
        public int selectedColor;
        public int selectedLineThickness;
    }

    public interface PickerListener {
        void onColorPicked(ColorPickerView2 picker, int color);

        void onThicknessPicked(ColorPickerView2 picker, int thickness);
    }

    private static final int MAX_THICKNESS = 40;

    private PickerListener pickerListener;

    public ColorPickerView2(Context context, PickerOptions options, int titleRes) {
        super(context);
        setOrientation(VERTICAL);
        final int padding = ViewUtils.dpToPx(context, 16);
        setPadding(padding, padding, padding, padding);

        final TextView title = new TextView(context);
        // An explicit title overrides the string resource titleRes.
        title.setText(options.title != null ? options.title : context.getString(titleRes));
        addView(title);

        // Either the old or the new colour flag is enough to add the swatch row.
        if (options.showColors || options.enableColorPicker) {
            final ColorPickerView colors = new ColorPickerView(context, null);
            colors.setOnColorPickedListener(new ColorPickerView.OnColorPickedListener() {
                @Override
                public void onColorPicked(int color) {
                    if (pickerListener != null) {
                        pickerListener.onColorPicked(ColorPickerView2.this, color);
                    }
                }
            });
            addView(colors);
        }

        // Zero counts as unset here: thickness 0 with selectedLineThickness 5 starts the slider at
        // 5, while thickness 3 starts it at 3 whatever selectedLineThickness is.
        final int thickness = options.thickness != 0 ? options.thickness : options.selectedLineThickness;
        // A thickness label alone is enough to show the slider, even when showThickness is false.
        if (options.showThickness || options.thicknessLabel != null) {
            if (options.thicknessLabel != null) {
                final TextView label = new TextView(context);
                label.setText(options.thicknessLabel);
                addView(label);
            }
            final SeekBar seekBar = new SeekBar(context);
            // The slider runs from 0 to 40; a start value above 40 is clamped by SeekBar.
            seekBar.setMax(MAX_THICKNESS);
            seekBar.setProgress(thickness);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are reported, so setting the progress from code never
                    // reaches the listener. Progress 0 is reported as 1, so the listener never
                    // gets a thickness below 1.
                    if (fromUser && pickerListener != null) {
                        pickerListener.onThicknessPicked(ColorPickerView2.this, Math.max(progress, 1));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            addView(seekBar);
        }
    }

    /**
     * A single listener; setting a new one replaces the previous one, and null stops all reports.
     */
    public void setPickerListener(PickerListener listener) {
        this.pickerListener = listener;
    }
}
