/*
 * Converts dp values to pixels using the display density of the context it was given.
 */
package com.galrebex.manual.helper;

import android.content.Context;

/**
 * Unit conversions for the onboarding screens.
 */
public class OnboardingHelpers {

    private final Context mContext;

    public OnboardingHelpers(Context context) {
        mContext = context;
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel. At density 1.5, 10 dp gives 15 px, and 3 dp gives 4.5,
        // which rounds up to 5.
        return Math.round(dp * mContext.getResources().getDisplayMetrics().density);
    }
}
