/*
 * Stand-in for the YouTube Android Player API library (not served on Maven Central): only the
 * members PSPDFYouTubeActivity uses. No YouTube service exists here, so a player never starts and
 * initialization reports SERVICE_MISSING, as the library does on a device without the service.
 */
package com.google.android.youtube.player;

/** Why a player could not be initialized. */
public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
