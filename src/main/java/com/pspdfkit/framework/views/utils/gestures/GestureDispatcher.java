package com.pspdfkit.framework.views.utils.gestures;

import android.content.Context;
import android.view.MotionEvent;

import com.pspdfkit.framework.views.utils.GestureDetector2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * This class can be used to disambiguate detected gestures and dispatch the event to a set of gesture handlers. The
 * motion events to analyze need to be passed to the dispatcher's {@link #gestureDetector}. This class will call into
 * the registered gesture handlers with the determined gesture so that they can adequately handle the detected
 * gestures. After the relevant gesture was determined, the handlers will be given the remaining gesture callbacks
 * from the gesture detector.
 *
 * If multiple gesture handlers are present for a single gesture type, the first one returning a positive handled value
 * will receive subsequent events and all other handlers will be dismissed. After a successful determination, no more
 * than a single gesture handler will receive following events.
 *
 * If handlers of different types register for the same gesture, the handlers will only be considered individually,
 * therefore there could be situations where two gestures are being handled.
 * We assume a best practice here where handlers decide whether they can handle a gesture or not.
 */
public final class GestureDispatcher {

    /**
     * Gesture detector which reports its findings to this class's {@link DispatcherListener} implementation.
     */
    public GestureDetector2 gestureDetector;

    /**
     * All handler instances for which handler groups have been defined.
     */
    final Set<GestureHandler> listeners = new HashSet<>();

    /**
     * Individual handler groups are assigned to these gesture types.
     */
    Map<GestureType, HandlerGroup> handlerGroups;

    /**
     * Handlers which can currently handle the respective gesture types (as determined during the current gesture).
     */
    Map<GestureType, List<GestureHandler>> activeHandlers;

    /**
     * Constructs a gesture dispatcher.
     *
     * @param context will be used to configure gesture detectors
     */
    public GestureDispatcher(Context context) {
        /*
        * Enable long-press and scroll detection.
        */
        gestureDetector = new GestureDetector2(context, new DispatcherListener());
        // Both flags are switched on before any event is fed in; without them the detector would
        // never call onLongPress or onScroll, so the LongPress and Scroll buckets would fill on
        // down and never be dispatched.
        gestureDetector.longPressEnabled = true;
        gestureDetector.scrollingEnabled = true;

        /*
        * Create an empty bucket of active handlers for every gesture type.
        */
        handlerGroups = new HashMap<>();
        // Every gesture type gets a bucket up front, even with no handler group, so the
        // activeHandlers.get(...) calls in the tap, long-press and scroll callbacks never return
        // null.
        activeHandlers = new HashMap<>();
        for (GestureType type : GestureType.values()) {
            activeHandlers.put(type, new ArrayList<GestureHandler>());
        }
    }

    /**
     * Used to register handlers for a gesture type.
     *
     * @param gestureType the gesture type the handlers are created for.
     * @param handlers all possible handlers that handle the gesture type
     */
    public final void setGestureHandlers(GestureType gestureType, GestureHandler... handlers) {
        // Registering again for the same type replaces the previous group rather than adding to
        // it.
        HandlerGroup.FixedHandlerGroup g = new HandlerGroup.FixedHandlerGroup(handlers);
        handlerGroups.put(gestureType, g);

        // The flat listener set is rebuilt from all groups on every call, so a handler in several
        // groups is held once and gets onDown, onShowPress and onCancel only once per event.
        listeners.clear();
        for (HandlerGroup group : handlerGroups.values()) {
            listeners.addAll(group.getHandlers());
        }
    }

    /**
     * Listener for gestures.
     */
    final class DispatcherListener extends GestureDetector2.GestureListenerAdapter {

        @Override
        public final void onShowPress(MotionEvent e) {
            // Show-press and cancel go to every registered handler, whether or not it said it
            // could handle the current gesture.
            for (GestureHandler visitor : listeners) {
                visitor.onShowPress(e);
            }
        }

        @Override
        public final void onCancel(MotionEvent e) {
            for (GestureHandler visitor : listeners) {
                visitor.onCancel(e);
            }
        }

        @Override
        public final boolean onDown(MotionEvent e) {
            // All handlers see the down event before canHandle is asked, so state they reset in
            // onDown is fresh for that check.
            for (GestureHandler visitor : listeners) {
                visitor.onDown(e);
            }

            /*
            * When a new gesture starts, clear the handler buckets and check which of the handlers
            * want to handle the respective gesture types.

            */
            boolean canHandle = false;
            // Only types with a registered group are reset here; a type without a group keeps its
            // empty bucket from construction.
            for (GestureType gestureType : handlerGroups.keySet()) {
                List<GestureHandler> activeHandlerBucket = activeHandlers.get(gestureType);
                activeHandlerBucket.clear();
                HandlerGroup group = handlerGroups.get(gestureType);
                for (GestureHandler visitor : group.getHandlers()) {
                    /*
                    * If any of the handlers can handle one gesture, we will mark the value as true - there is
                    * still one handler that can provide a handling result.
                    */
                    if (visitor.canHandle(gestureType, e)) {
                        activeHandlerBucket.add(visitor);
                        canHandle = true;
                    }
                }
            }
            // Returns true when at least one handler of any type accepted; with no groups or no
            // takers the detector is told the down was not handled.
            return canHandle;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            /*
            * Here we will run through all active tap-handlers. The first one to return true on the tap
            * will break the loop and consume the tap.
            */
            boolean isConsumed = false;
            // Handlers are tried in the order they were given to setGestureHandlers.
            for (GestureHandler handler : activeHandlers.get(GestureType.Tap)) {
                if (handler.onSingleTapConfirmed(e)) {
                    isConsumed = true;
                    break;
                }
            }

            /*
            * Only one tap handler gets to determine what happens with the recognized tap event, therefore
            * we now clear all tap handlers.
            */
            activeHandlers.get(GestureType.Tap).clear();
            // The bucket is emptied even when nobody consumed the tap, so a tap is dispatched at
            // most once per down.
            return isConsumed;
        }

        @Override
        public final void onLongPress(MotionEvent e) {
            /*
            * Here we will run through all active long-press handlers. The first one to return true on the
            * long-press event will break the loop, and all other long-press handlers are cancelled.
            */
            final int numHandlers = activeHandlers.get(GestureType.LongPress).size();
            for (int i = 0; i < numHandlers; i++) {
                if (activeHandlers.get(GestureType.LongPress).get(i).onLongPressDetected(e)) {
                    // if an handler handled the event, cancel all the others
                    for (int j = 0; j < numHandlers; j++) {
                        // Only the other candidates get onCancel; handlers that return false
                        // before the winner are also cancelled, and if none returns true nobody is
                        // cancelled.
                        if (j != i) {
                            activeHandlers.get(GestureType.LongPress).get(j).onCancel(e);
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean consumed = false;
            final List<GestureHandler> scrollingHandlers = activeHandlers.get(GestureType.Scroll);
            Iterator<GestureHandler> it = scrollingHandlers.iterator();
            GestureHandler handler;
            // Each refusing handler is removed, so after the first onScroll the bucket holds
            // either the one winner or nothing; later scroll events then go straight to the winner
            // or return false.
            while (it.hasNext()) {
                if ((handler = it.next()).onScroll(e1, e2, distanceX, distanceY)) {
                    consumed = true;

                    // We found a gesture handler - remove all other handlers (if applicable).
                    if (scrollingHandlers.size() > 1) {
                        scrollingHandlers.clear();
                        scrollingHandlers.add(handler);
                    }
                    break;
                }

                // Unregister the handler - scrolling cannot be handled by it.
                it.remove();
            }

            return consumed;
        }
    }
}
