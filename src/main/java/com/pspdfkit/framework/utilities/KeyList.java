package com.pspdfkit.framework.utilities;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Collection that allows only one occurrence of the object inside.
 * Adding an object that is already present moves it to the end.
 */
public final class KeyList<E> extends LinkedList<E> implements Serializable, Cloneable {
    @Override
    public final boolean add(E object) {
        // Removes any existing equal element so that only one occurrence is kept. The element then
        // moves to the tail, and this always returns true.
        super.remove(object);
        return super.add(object);
    }
}
