/*
 * Placeholder shown over a page before it renders, with a centred progress spinner on a background
 * coloured like the page. PageLayout adds it at full size and hides it when the page view reports
 * a state change.
 */
package com.pspdfkit.framework.views.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pspdfkit.R;
import com.pspdfkit.configuration.PSPDFConfiguration;

@SuppressLint("ViewConstructor")
public final class LoadingView extends LinearLayout {
    private ProgressBar progressBar;

    public LoadingView(final Context context,
                       @Nullable final Integer progressDrawableResId,
                       final int backgroundColor,
                       final boolean invertBackgroundColor,
                       final boolean isGrayScaleEnabled) {
        super(context);
        setGravity(Gravity.CENTER);

        // Inflating with this view as root attaches the layout to it, so findViewById searches the
        // inflated children.
        progressBar = (ProgressBar) inflate(getContext(), R.layout.pspdf__loading_view, this)
                .findViewById(R.id.pspdf__loading_progress_bar);

        // A null id hides the spinner, the default id keeps the drawable from the layout XML, and
        // any other id replaces the indeterminate drawable.
        if (progressDrawableResId == null) {
            progressBar.setVisibility(View.GONE);
        } else if (!progressDrawableResId.equals(PSPDFConfiguration.DEFAULT_LOADING_PROGRESS_DRAWABLE)) {
            progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(getContext(),
                                                                           progressDrawableResId));
        }
        Paint paint = new Paint();
        // XOR with 0xffffff flips the RGB bits and keeps alpha, e.g. white 0xFFFFFFFF becomes
        // black 0xFF000000.
        paint.setColor(invertBackgroundColor ? backgroundColor ^ 0xffffff : backgroundColor);
        if (isGrayScaleEnabled) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0f);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }
        setBackgroundColor(paint.getColor());
    }

    @Override
    protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Still needed so the children, including the progress bar, get measured before this
        // view's own size is overridden.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the sizes from both specs whatever their mode, so the view fills the space offered
        // rather than wrapping its content.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }
}
