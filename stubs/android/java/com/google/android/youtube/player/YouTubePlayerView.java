/*
 * Stand-in for the YouTube Android Player API library (not served on Maven Central): only the
 * members PSPDFYouTubeActivity uses. Initialization succeeds at once and hands a player that keeps
 * the video it is given to load or cue (YouTubePlayerView's videoId, startMillis, playing); nothing
 * is fetched or played.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The view a player draws into. */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    /** The video last given to the player, null before any, with its start and whether it plays at once. */
    public String videoId;
    public int startMillis;
    public boolean playing;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void loadVideo(String id, int timeMillis) {
                videoId = id;
                startMillis = timeMillis;
                playing = true;
            }

            @Override
            public void cueVideo(String id, int timeMillis) {
                videoId = id;
                startMillis = timeMillis;
                playing = false;
            }
        }, false);
    }
}
