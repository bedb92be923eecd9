package com.valvifen.android.lap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A DrawerLayout whose drawers can be kept from opening by a swipe. Set swipeEnabled to false for
 * full-screen topics; the drawers still open from code.
 */
public class FullDrawerLayout extends DrawerLayout {

    public boolean swipeEnabled = true;

    public FullDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (swipeEnabled || isDrawerOpen(GravityCompat.START) || isDrawerOpen(GravityCompat.END))
                && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An open drawer still closes by touch; only swiping a closed one open is disabled.
        if (!swipeEnabled && !isDrawerOpen(GravityCompat.START) && !isDrawerOpen(GravityCompat.END)) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
