/*
 * Draws stroked circles over the image for the hotspots registered under the current snap index.
 * The snap listener that this view hands out to an OnboardingScrollView updates that index. Each
 * hotspot's fractions are scaled by the drawable's intrinsic size and then mapped through the
 * image matrix, so under center-crop the circle stays on the same point of the picture.
 */
package com.galrebex.manual.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;

import com.galrebex.manual.model.OnboardingCardHotspot;

import java.util.Collections;
import java.util.List;

/**
 * The header image of an onboarding card. It marks the hotspots of the current snap position of
 * the card's scroll view with circles: the card's own hotspots at index 0, a list item's at its
 * index.
 */
public class OnboardingCardHeaderImageView extends ImageView {

    private static final float HOTSPOT_RADIUS_DP = 12;

    /**
     * Keyed by snap index. A later put for the same index replaces the earlier list, and an index
     * with no entry draws no circles.
     */
    private final SparseArray<List<OnboardingCardHotspot>> mHotspotsBySnapIndex = new SparseArray<>();
    private final Paint mHotspotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every hotspot, so onDraw allocates no arrays.
     */
    private final float[] mPoint = new float[2];
    private int mSnapIndex;

    /**
     * The listener only records the index and redraws. It has an effect only after it is passed to
     * the scroll view's setOnboardingScrollViewSnapListener.
     */
    private final OnboardingScrollView.OnboardingScrollViewSnapListener mSnapListener = snapIndex -> {
        mSnapIndex = snapIndex;
        invalidate();
    };

    public OnboardingCardHeaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        mHotspotPaint.setStyle(Paint.Style.STROKE);
        // A stroke 3 dp wide, for example 6 px at density 2.
        mHotspotPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mHotspotPaint.setColor(0xFF007BCD);
    }

    public OnboardingScrollView.OnboardingScrollViewSnapListener getOnboardingScrollViewSnapListener() {
        return mSnapListener;
    }

    public void setInitialHotspots(List<OnboardingCardHotspot> hotspots) {
        setListItemHotspotsForSnapIndex(0, hotspots);
    }

    public void setListItemHotspotsForSnapIndex(int snapIndex, List<OnboardingCardHotspot> hotspots) {
        mHotspotsBySnapIndex.put(snapIndex, hotspots);
        invalidate();
    }

    public void setHeaderImageViewImageResource(int resId) {
        setImageResource(resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // A radius of 12 dp, for example 24 px at density 2.
        float radius = HOTSPOT_RADIUS_DP * getResources().getDisplayMetrics().density;
        for (OnboardingCardHotspot hotspot : mHotspotsBySnapIndex.get(mSnapIndex, Collections.emptyList())) {
            // For example, hotspot (0.5, 0.25) on an 800 by 600 drawable becomes (400, 150) before
            // the matrix maps it.
            mPoint[0] = hotspot.getX() * drawable.getIntrinsicWidth();
            mPoint[1] = hotspot.getY() * drawable.getIntrinsicHeight();
            getImageMatrix().mapPoints(mPoint);
            // The image matrix does not include padding, so the padding is added after mapping.
            canvas.drawCircle(mPoint[0] + getPaddingLeft(), mPoint[1] + getPaddingTop(), radius, mHotspotPaint);
        }
    }
}
