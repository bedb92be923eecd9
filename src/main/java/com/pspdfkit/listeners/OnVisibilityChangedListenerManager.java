/*
 * Acts as a single OnVisibilityChangedListener that forwards each show or hide to every registered
 * listener, in the order they were added.
 */
package com.pspdfkit.listeners;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands visibility changes on to every registered listener.
 */
public class OnVisibilityChangedListenerManager implements OnVisibilityChangedListener {

    private final List<OnVisibilityChangedListener> listeners = new ArrayList<>();

    public void addOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        // A listener already in the list (by equals) is not added again, so it is told only once
        // per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onShow(View view) {
        // A copy of the list is iterated, so a listener can add or remove listeners during the
        // callback without breaking the loop. The change applies to the next event.
        for (OnVisibilityChangedListener listener : new ArrayList<>(listeners)) {
            listener.onShow(view);
        }
    }

    @Override
    public void onHide(View view) {
        for (OnVisibilityChangedListener listener : new ArrayList<>(listeners)) {
            listener.onHide(view);
        }
    }
}
