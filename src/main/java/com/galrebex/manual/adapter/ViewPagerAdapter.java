/*
 * Reduces PagerAdapter to one getView hook. instantiateItem adds the subclass's view to the
 * container, which must be a ViewPager, and returns that view as the page key. isViewFromObject
 * therefore compares by identity, and destroyItem removes that same view.
 */
package com.galrebex.manual.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public abstract class ViewPagerAdapter extends PagerAdapter {

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPager viewPager = (ViewPager) container;
        View view = getView(position, viewPager);
        viewPager.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager viewPager = (ViewPager) container;
        View view = (View) object;
        viewPager.removeView(view);
    }

    public abstract View getView(int position, ViewPager container);

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
