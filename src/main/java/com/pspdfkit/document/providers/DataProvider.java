package com.pspdfkit.document.providers;

/**
 * A source of PDF bytes other than a file, read in pieces.
 */
public interface DataProvider {

    /**
     * Returns the bytes from the offset on; only the first size bytes of the array count.
     */
    byte[] read(long size, long offset);

    long getSize();

    /**
     * An id that stays the same for the same data.
     */
    String getUid();

    /**
     * Called when the data has been read and is no longer needed.
     */
    void release();
}
