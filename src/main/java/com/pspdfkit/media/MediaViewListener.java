package com.pspdfkit.media;

/**
 * Told when media content can be played or failed to load.
 */
public interface MediaViewListener {

    void onContentReady();

    void onContentError();
}
