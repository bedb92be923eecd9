package com.pspdfkit.framework.views.utils.gestures;

import android.view.MotionEvent;

import com.pspdfkit.framework.utilities.PDFLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simple gesture handler implementation which allows us to react to gestures liked by the user.
 */
public abstract class SimpleGestureHandler implements GestureHandler {

    @Override
    public void onDown(MotionEvent e) {
    }

    @Override
    public final boolean canHandle(GestureType gestureType, MotionEvent e) {
        // Maps the dispatcher's single question onto one per-type hook; only canLongPress ignores
        // the event.
        switch (gestureType) {
            case Tap:
                return canTap(e);
            case LongPress:
                return canLongPress();
            case Scroll:
                return canScroll(e);
            default:
                // Only reachable if a gesture type is added without a matching case here; the
                // handler then refuses it.
                PDFLog.logError(1, "PSPDFKit.Gestures", "Encountered unhandled gesture.");
                return false;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onCancel(MotionEvent e) {
    }

    /**
     * Whether this handler can handle any tap-gestures. If this returns {@code true},
     * {@link SimpleGestureHandler#onSingleTapConfirmed(MotionEvent)} will be called.
     * @param e the {@link MotionEvent} for which we decide whether it can be handled.
     */
    public boolean canTap(MotionEvent e) {
        /*
         * By default, tap gestures are not handled.
         */
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        /*
         * By default, we pass-through all immediately.
         */
        return false;
    }

    /**
     * Called whether a long-press gesture can be handled by this gesture handler.
     * @return true if a long-press gesture can be handled.
     */
    public boolean canLongPress() {
        return false;
    }

    @Override
    public boolean onLongPressDetected(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Called whether a scroll gesture can be handled.
     * @param e the current motion event.
     * @return true if a scroll gesture can be handled.
     */
    public boolean canScroll(MotionEvent e) {
        return false;
    }

    /**
     * Will call all handlers for all types of gesture. Useful when handling multiple gestures in the same handler.
     */
    public static final class ListGestureHandler extends SimpleGestureHandler {

        private final List<GestureHandler> handlers;

        /**
         * Per-gesture candidate lists, sized like the child list because they never hold more than
         * every child.
         */
        private final List<GestureHandler> tapHandlers;
        private final List<GestureHandler> longPressHandlers;
        private final List<GestureHandler> scrollHandlers;

        public ListGestureHandler(List<GestureHandler> handlers) {
            // The given list is used as-is, not copied, so later changes to it show up in every
            // dispatch.
            this.handlers = handlers;

            tapHandlers = new ArrayList<>(handlers.size());
            longPressHandlers = new ArrayList<>(handlers.size());
            scrollHandlers = new ArrayList<>(handlers.size());
        }

        @Override
        public final void onDown(MotionEvent e) {
            for (GestureHandler handler : handlers) {
                handler.onDown(e);
            }
        }

        @Override
        public final void onShowPress(MotionEvent e) {
            for (GestureHandler handler : handlers) {
                handler.onShowPress(e);
            }
        }

        @Override
        public final void onCancel(MotionEvent e) {
            for (GestureHandler handler : handlers) {
                handler.onCancel(e);
            }
        }

        @Override
        public final boolean canTap(MotionEvent e) {
            // Cleared first so candidates from an earlier gesture do not build up.
            tapHandlers.clear();

            // Every child is added without asking it, so this returns true whenever there is at
            // least one child; each child's own onSingleTapConfirmed has to decide.
            for (GestureHandler handler : handlers) {
                tapHandlers.add(handler);
            }

            return !tapHandlers.isEmpty();
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            boolean r = false;
            for (GestureHandler handler : tapHandlers) {
                if (handler.onSingleTapConfirmed(motionEvent)) {
                    r = true;
                    break;
                }
            }

            // Emptied after dispatch, matching the dispatcher's one-tap-per-down rule.
            tapHandlers.clear();

            return r;
        }

        @Override
        public final boolean canLongPress() {
            longPressHandlers.clear();

            for (GestureHandler handler : handlers) {
                longPressHandlers.add(handler);
            }

            return !longPressHandlers.isEmpty();
        }

        @Override
        public final boolean onLongPressDetected(MotionEvent motionEvent) {
            boolean r = false;
            for (GestureHandler handler : longPressHandlers) {
                if (handler.onLongPressDetected(motionEvent)) {
                    r = true;
                    break;
                }
            }

            // Unlike the dispatcher, the children that lost are not sent onCancel here.
            longPressHandlers.clear();

            return r;
        }

        @Override
        public final boolean canScroll(MotionEvent e) {
            scrollHandlers.clear();

            for (GestureHandler handler : handlers) {
                scrollHandlers.add(handler);
            }

            return !scrollHandlers.isEmpty();
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Same narrowing as the dispatcher: refusers are dropped and a winner stays alone for
            // the rest of the scroll.
            Iterator<GestureHandler> it = scrollHandlers.iterator();
            while (it.hasNext()) {
                GestureHandler handler = it.next();
                if (handler.onScroll(e1, e2, distanceX, distanceY)) {
                    // Clearing while iterating is only safe because the method returns at once and
                    // the iterator is never used again.
                    scrollHandlers.clear();
                    scrollHandlers.add(handler);
                    return true;
                } else {
                    it.remove();
                }
            }
            return false;
        }
    }
}
