package com.pspdfkit.media;

/**
 * A view that plays media from a link.
 */
public interface MediaViewController {

    /**
     * @param contentType the options part of the media link.
     * @param url the location of the media.
     */
    void start(String contentType, String url);

    void close();
}
