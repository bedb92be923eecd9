package com.galrebex.manual.widget;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galrebex.manual.R;

/**
 * Shrinks and fades the cards beside the current one. On tablets, where the pager is a narrow
 * centred frame, the neighbours fade out completely.
 */
public class OnboardingCardTransformer implements ViewPager.PageTransformer {

    private static final float SIDE_CARD_SCALE = 0.9f;

    private final float mSideCardAlpha;

    public OnboardingCardTransformer(Context context) {
        mSideCardAlpha = context.getResources().getBoolean(R.bool.lap_is_tablet) ? 0f : 0.5f;
    }

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.min(Math.abs(position), 1f);
        float scale = 1f - (1f - SIDE_CARD_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - mSideCardAlpha) * distance);
    }
}
