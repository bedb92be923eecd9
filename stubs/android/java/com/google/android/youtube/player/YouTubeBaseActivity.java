/*
 * Stand-in for the YouTube Android Player API library (not served on Maven Central): only the
 * members PSPDFYouTubeActivity uses. Initialization succeeds at once and hands a player that keeps
 * the video it is given to load or cue (YouTubePlayerView's videoId, startMillis, playing); nothing
 * is fetched or played.
 */
package com.google.android.youtube.player;

import android.app.Activity;

/** Base activity of screens that hold a {@link YouTubePlayerView}. */
public class YouTubeBaseActivity extends Activity {
}
