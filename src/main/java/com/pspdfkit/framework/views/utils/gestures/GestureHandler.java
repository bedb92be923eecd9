package com.pspdfkit.framework.views.utils.gestures;

import android.view.MotionEvent;

/**
 * Interacts with a gesture dispatcher to determine which gestures should be used to trigger
 * certain actions based on visual feedback.
 */
public interface GestureHandler {

    /**
     * Called whenever the gesture dispatcher detects a new motion event.
     *
     * @param e detected motion event
     */
    void onDown(MotionEvent e);

    /**
     * Whether the gesture is able to be handled by this gesture handler.
     * @param gestureType type of the gesture.
     * @param e        {@link MotionEvent} for which the gesture handler will need to perform analysis.
     * @return true if the gesture can be handled.
     */
    boolean canHandle(GestureType gestureType, MotionEvent e);

    /**
     * Allows handling taps without directly acting on them. A good use-case for this method would be
     * when some visual feedback needs to be given to the user after detecting a {@link MotionEvent#ACTION_DOWN} event.
     * @param e the {@link MotionEvent} to be analyzed.
     */
    void onShowPress(MotionEvent e);

    /**
     * Method called to notify of onCancel events or when another handler reported that the event has been handled.
     *
     * @param e the {@link MotionEvent} to be analyzed.
     */
    void onCancel(MotionEvent e);

    /**
     * Handler that will receive a tap-event when a tap-gesture has been detected by the gesture dispatcher.
     * @param motionEvent the detected tap-{@link MotionEvent}.
     * @return {@code true} if a bound action has been executed, otherwise {@code false}.
     */
    boolean onSingleTapConfirmed(MotionEvent motionEvent);

    /**
     * Handler that will receive a long-press-event when a long-press gesture has been detected by the gesture
     * dispatcher.
     * @param motionEvent the detected long-press {@link MotionEvent}.
     * @return {@code true} if a bound action has been executed, otherwise {@code false}.
     */
    boolean onLongPressDetected(MotionEvent motionEvent);

    /**
     * Handler that will receive scroll-events when a scroll-gesture has been detected by the gesture dispatcher.
     * @param e1 the initial motion event
     * @param e2 a new motion event when moving
     * @param distanceX the distance along the X axis that has been scrolled since the last call to onScroll. This is NOT the distance relative to the touch down point.
     * @param distanceY the distance along the Y axis that has been scrolled since the last call to onScroll. This is NOT the distance relative to the touch down point.
     * @return {@code true} if the event has been handled, otherwise {@code false}.
     */
    boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
}
