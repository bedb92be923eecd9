/*
 * Wraps the platform GestureDetector and forwards its callbacks to a GestureListenerAdapter. Long
 * presses and scrolls reach the adapter only while the matching public flag is true. After the
 * platform detector has handled an event, a cancel event is also passed to onCancel, which the
 * platform listener does not offer. Callers feed every touch event through onTouchEvent.
 */
package com.pspdfkit.framework.views.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture detector that also reports cancelled gestures, and whose long-press and scroll
 * detection can be switched on and off.
 */
public final class GestureDetector2 {

    /** Receives the detected gestures; every callback does nothing unless overridden. */
    public static class GestureListenerAdapter {
        public boolean onDown(MotionEvent e) { return false; }

        public void onShowPress(MotionEvent e) {}

        public void onCancel(MotionEvent e) {}

        public boolean onSingleTapConfirmed(MotionEvent e) { return false; }

        public void onLongPress(MotionEvent e) {}

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
    }

    /**
     * Both flags start false, so long presses and scrolls are off until a caller turns them on.
     * They are read on every event and may change at any time.
     */
    public boolean longPressEnabled;
    public boolean scrollingEnabled;

    private final GestureListenerAdapter listener;
    private final GestureDetector detector;

    public GestureDetector2(Context context, final GestureListenerAdapter listener) {
        this.listener = listener;
        this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return listener.onDown(e);
            }

            @Override
            public void onShowPress(MotionEvent e) {
                listener.onShowPress(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener.onSingleTapConfirmed(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Besides being switched off in the detector, the long press is checked here too,
                // so the flag also applies at the moment the press fires.
                if (longPressEnabled) {
                    listener.onLongPress(e);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Short-circuit: with scrolling off the adapter is not called at all and the
                // scroll counts as unhandled.
                return scrollingEnabled && listener.onScroll(e1, e2, distanceX, distanceY);
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The flag is copied into the detector before each event, so a change takes effect from
        // the next event on.
        detector.setIsLongpressEnabled(longPressEnabled);
        final boolean handled = detector.onTouchEvent(event);
        // Cancel is reported after the detector has seen the event, and the detector's result is
        // returned unchanged.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            listener.onCancel(event);
        }
        return handled;
    }
}
