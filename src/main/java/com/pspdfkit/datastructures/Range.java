/*
 * Value object holding a start index and a length, with no checks on either; callers take the end
 * as start plus length.
 */
package com.pspdfkit.datastructures;

/**
 * A run of characters: start index and length.
 */
public final class Range {

    private final int startPosition;
    private final int length;

    public Range(int startPosition, int length) {
        this.startPosition = startPosition;
        this.length = length;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getLength() {
        return length;
    }
}
