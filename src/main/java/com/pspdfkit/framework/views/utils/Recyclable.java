package com.pspdfkit.framework.views.utils;

/**
 * A view or part of a view that drops its page-bound state so it can be used again or discarded.
 */
public interface Recyclable {
    void recycle();
}
