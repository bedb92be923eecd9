/*
 * Plays one YouTube video whose URL arrives as an intent extra. onCreate inflates the layout,
 * reads the URL, looks up the API key in the application's manifest meta-data and hands the key to
 * the player view. The player view reports back through the two initialization callbacks on this
 * same activity. On success, unless the player restored earlier state, the URL is split into an
 * options part and a plain URL. The options become the video settings, and the v query parameter
 * becomes the video ID, which is either loaded and played or only cued, starting at the configured
 * offset.
 */
package com.pspdfkit.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.pspdfkit.R;
import com.pspdfkit.framework.utilities.PDFLog;
import com.pspdfkit.media.MediaLinkUtils;

public class PSPDFYouTubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    public static final String LOG_TAG = "PSPDFKit";
    /**
     * String argument for specifying the YouTube URL.
     */
    public static final String ARG_YOUTUBE_URL = "youtube_url";


    /**
     * Meta-data name looked up in the application's manifest entry, not the key value itself.
     */
    private static final String API_KEY = "youtube_api_key";

    YouTubePlayerView playerView;

    /**
     * Null until extractVideoIdFromUrl assigns it, so it must not be read before that call.
     */
    MediaLinkUtils.VideoSettings videoSettings;

    ProgressBar playerProgressBar;

    private String videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pspdf__you_tube_activity);

        videoUrl = getIntent().getStringExtra(ARG_YOUTUBE_URL);
        playerProgressBar = (ProgressBar) findViewById(R.id.pspdf__youtube_progressbar);
        playerView = (YouTubePlayerView) findViewById(R.id.pspdf__youtube_player);

        // Get api key from manifest.
        String apiKey;
        try {
            // GET_META_DATA is needed for metaData to be filled in; a missing bundle or an unknown
            // package ends the activity before the player is initialized.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                PDFLog.log(Log.ERROR, LOG_TAG, "YouTube API key not found in AndroidManifest.");
                finish();
                return;
            }
            apiKey = appInfo.metaData.getString(API_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            PDFLog.log(Log.ERROR, LOG_TAG, "YouTube API key not found in AndroidManifest.");
            finish();
            return;
        }

        // The outcome arrives later through onInitializationSuccess or onInitializationFailure on
        // this activity.
        playerView.initialize(apiKey, this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        if (playerProgressBar != null) {
            playerProgressBar.setVisibility(View.GONE);
        }

        if (!wasRestored) {
            // Must run before the next line, because it also sets videoSettings from the URL's
            // options.
            String videoId = extractVideoIdFromUrl(videoUrl);

            if (videoSettings.autoplay) {
                // Offset in ms.
                player.loadVideo(videoId, videoSettings.offset * 1000);
            } else {
                // offset is in seconds and both calls take milliseconds, so an offset of 30 starts
                // playback at 30000.
                player.cueVideo(videoId, videoSettings.offset * 1000);
            }
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        Toast.makeText(getApplicationContext(), "YouTubeAPI Initialization Failed.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Extracts the videos ID and returns it.
     *
     * @param url the videos url
     * @return the videos ID
     */
    private String extractVideoIdFromUrl(final String url) {
        String[] optionsAndPath = MediaLinkUtils.extractOptionsAndPath(url);
        String videoUrlOptions = optionsAndPath[0];
        String videoUrl = optionsAndPath[1];

        videoSettings = MediaLinkUtils.getVideoSettingsFromOptions(videoUrlOptions);

        // For a URL whose query is v=abc123 this returns abc123; a URL without a v parameter gives
        // null.
        return Uri.parse(videoUrl).getQueryParameter("v");
    }
}
