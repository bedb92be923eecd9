/*
 * A mutable holder filled through setters. The list fields start as a shared immutable empty list,
 * so readers can iterate them without null checks but cannot add to them. The setters store
 * whatever list they are given, including null.
 */
package com.galrebex.manual.model;

import java.util.Collections;
import java.util.List;

/**
 * A page of the onboarding pager. Lists that a card does not set are empty.
 */
public class OnboardingCard {

    /**
     * The resource id fields stay 0 until they are set, and 0 is never a valid resource id.
     */
    private int mImageResId;
    private int mTitleResId;
    private List<Integer> mTextResIds = Collections.emptyList();
    private List<OnboardingCardHotspot> mHotspots = Collections.emptyList();
    private List<OnboardingCardListItem> mListItems = Collections.emptyList();

    public int getImageResId() {
        return mImageResId;
    }

    public void setImageResId(int imageResId) {
        mImageResId = imageResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public void setTitleResId(int titleResId) {
        mTitleResId = titleResId;
    }

    public List<Integer> getTextResIds() {
        return mTextResIds;
    }

    public void setTextResIds(List<Integer> textResIds) {
        mTextResIds = textResIds;
    }

    public List<OnboardingCardHotspot> getHotspots() {
        return mHotspots;
    }

    public void setHotspots(List<OnboardingCardHotspot> hotspots) {
        mHotspots = hotspots;
    }

    public List<OnboardingCardListItem> getListItems() {
        return mListItems;
    }

    public void setListItems(List<OnboardingCardListItem> listItems) {
        mListItems = listItems;
    }
}
