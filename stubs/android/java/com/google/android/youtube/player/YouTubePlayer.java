/*
 * Stand-in for the YouTube Android Player API library (not served on Maven Central): only the
 * members PSPDFYouTubeActivity uses. No YouTube service exists here, so a player never starts and
 * initialization reports SERVICE_MISSING, as the library does on a device without the service.
 */
package com.google.android.youtube.player;

/** A video player handed out on successful initialization. */
public interface YouTubePlayer {

    /** What a player is initialized from. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    void loadVideo(String videoId, int timeMillis);

    void cueVideo(String videoId, int timeMillis);
}
