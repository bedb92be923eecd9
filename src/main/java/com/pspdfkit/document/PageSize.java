/*
 * Holds an immutable whole-number page width and height, and offers a Rect at the origin, equality
 * on both sides, and an ordering by the larger side alone.
 */
package com.pspdfkit.document;

import android.graphics.Rect;

/**
 * Object that represents the size of the page.
 */
public final class PageSize implements Comparable<PageSize> {
    private final int width, height;

    public PageSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public PageSize(final float width, final float height) {
        // Casting truncates toward zero, so 612.9 by 791.5 becomes 612 by 791.
        this.width = (int) width;
        this.height = (int) height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final Rect toRect() {
        return new Rect(0, 0, width, height);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final PageSize pageSize = (PageSize) o;

        return height == pageSize.height && width == pageSize.width;
    }

    @Override
    public final int hashCode() {
        // Both sides feed the hash, so swapped sizes differ: 100x200 gives 31*100+200 = 3300,
        // while 200x100 gives 6300.
        int result = width;
        result = 31 * result + height;
        return result;
    }

    @Override
    public final String toString() {
        return "PageSize{" +
                "height=" + height +
                ", width=" + width +
                '}';
    }

    @Override
    public final int compareTo(final PageSize another) {
        // Only the larger side counts, so 100x200 and 200x100 compare as 0 even though equals
        // returns false for them; a sort treats them as ties.
        final int maxDimension = Math.max(this.width, this.height);
        final int maxOtherDimension = Math.max(another.width, another.height);
        return maxDimension == maxOtherDimension ? 0 : maxDimension > maxOtherDimension ? 1 : -1;
    }
}
