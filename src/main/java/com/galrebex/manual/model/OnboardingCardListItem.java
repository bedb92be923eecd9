package com.galrebex.manual.model;

import java.util.Collections;
import java.util.List;

/**
 * A list row of an onboarding card: a text, its icons and the hotspots shown while it is in view.
 */
public class OnboardingCardListItem {

    private int mTextResId;
    private List<Integer> mIconResIds = Collections.emptyList();
    private List<OnboardingCardHotspot> mHotspots = Collections.emptyList();

    public int getTextResId() {
        return mTextResId;
    }

    public void setTextResId(int textResId) {
        mTextResId = textResId;
    }

    public List<Integer> getIconResIds() {
        return mIconResIds;
    }

    public void setIconResIds(List<Integer> iconResIds) {
        mIconResIds = iconResIds;
    }

    public List<OnboardingCardHotspot> getHotspots() {
        return mHotspots;
    }

    public void setHotspots(List<OnboardingCardHotspot> hotspots) {
        mHotspots = hotspots;
    }
}
