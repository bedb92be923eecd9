package com.pspdfkit.framework.views.utils;

import java.util.ArrayDeque;

/**
 * A small pool of objects handed out to gesture-driven views; an empty pool creates a new object
 * through the given factory.
 */
public final class GestureListener<T> {

    public interface Factory {
        Object create();
    }

    private final ArrayDeque<T> pool = new ArrayDeque<>();

    @SuppressWarnings("unchecked")
    public T obtain(Factory factory) {
        final T item = pool.poll();
        return item != null ? item : (T) factory.create();
    }
}
