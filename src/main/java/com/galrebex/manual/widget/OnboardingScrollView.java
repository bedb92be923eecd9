/*
 * Snaps after every finger lift or cancelled gesture. It measures each child of the list items
 * container against the current scroll position and scrolls smoothly to the nearest one. The
 * listener is told only when the snap index changes.
 */
package com.galrebex.manual.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.galrebex.manual.R;

/**
 * A ScrollView for an onboarding card that snaps, when the user lets go, to the card's top (snap
 * index 0) or to the list item nearest the top (index i + 1 for item i), and tells its listener.
 */
public class OnboardingScrollView extends ScrollView {

    public interface OnboardingScrollViewSnapListener {
        void onSnap(int snapIndex);
    }

    private OnboardingScrollViewSnapListener mSnapListener;
    /**
     * The last index reported. It starts at 0, so a first snap to the top notifies no one.
     */
    private int mSnapIndex;

    public OnboardingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnboardingScrollViewSnapListener(OnboardingScrollViewSnapListener listener) {
        mSnapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The base ScrollView handles the gesture first, including starting a fling, which the
        // smooth scroll in snap then replaces.
        boolean handled = super.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            snap();
        }
        return handled;
    }

    private void snap() {
        ViewGroup listItems = findViewById(R.id.list_items_container_layout);
        int snapIndex = 0;
        int snapY = 0;
        if (listItems != null && listItems.getVisibility() == VISIBLE) {
            for (int i = 0; i < listItems.getChildCount(); i++) {
                int itemY = getTopInScrollView(listItems.getChildAt(i));
                // The top, at y 0, starts as the candidate, and strict less-than keeps the earlier
                // candidate on ties. For example, at scroll 300 with items at 250 and 400, item 0
                // at distance 50 wins, giving index 1.
                if (Math.abs(itemY - getScrollY()) < Math.abs(snapY - getScrollY())) {
                    snapIndex = i + 1;
                    snapY = itemY;
                }
            }
        }
        // Scrolls even when the index has not changed, which pulls the view back onto the same
        // snap point.
        smoothScrollTo(0, snapY);
        if (snapIndex != mSnapIndex) {
            mSnapIndex = snapIndex;
            if (mSnapListener != null) {
                mSnapListener.onSnap(snapIndex);
            }
        }
    }

    private int getTopInScrollView(View view) {
        int top = 0;
        // Adds each view's offset up through its parents until this scroll view, giving the item's
        // top within the scrolled content rather than within its container.
        for (View v = view; v != this; v = (View) v.getParent()) {
            top += v.getTop();
        }
        return top;
    }
}
