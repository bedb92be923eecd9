package com.pspdfkit.framework.views.utils.gestures;

import java.util.Arrays;
import java.util.List;

/**
 * Interface for a module managing a group of {@link GestureHandler} instances.
 *
 */
public interface HandlerGroup {

    /**
     * Get the list of handlers for a specific gesture.
     */
    List<GestureHandler> getHandlers();

    /**
     * Default implementation of HandlerGroup with a fixed number of handlers which has been set during
     * construction time of the handler group.
     */
    static final class FixedHandlerGroup implements HandlerGroup {

        /**
         * All registered gesture handlers.
         */
        private final List<GestureHandler> handlers;

        /**
         * Constructs a fixed handler group with a predetermined number of children.
         */
        public FixedHandlerGroup(GestureHandler... handlers) {
            // The list is backed by the varargs array: its size is fixed, so callers of
            // getHandlers cannot add or remove entries. With no handlers the group is empty and
            // never wins a gesture.
            this.handlers = Arrays.asList(handlers);
        }

        @Override
        public final List<GestureHandler> getHandlers() {
            return handlers;
        }
    }
}
