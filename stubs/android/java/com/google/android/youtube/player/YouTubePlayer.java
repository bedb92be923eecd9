/*
 * Stand-in for the YouTube Android Player API library (not served on Maven Central): only the
 * members PSPDFYouTubeActivity uses. Initialization succeeds at once and hands a player that keeps
 * the video it is given to load or cue (YouTubePlayerView's videoId, startMillis, playing); nothing
 * is fetched or played.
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
