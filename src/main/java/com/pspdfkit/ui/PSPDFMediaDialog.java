/*
 * Hosts a single video: onCreate builds a frame holding a MediaVideoView, reads the link from the
 * ARG_URI extra, splits it into options and path and starts playback. The activity is the view's
 * listener, so a playback error shows a toast and closes it, and onDestroy closes the view.
 */
package com.pspdfkit.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pspdfkit.media.MediaLinkUtils;
import com.pspdfkit.media.MediaVideoView;
import com.pspdfkit.media.MediaViewListener;

/**
 * Plays the video of a media link (extra "PSPDFKit.URI", options in brackets before the path);
 * closes when the video cannot be played.
 */
public class PSPDFMediaDialog extends Activity implements MediaViewListener {

    public static final String ARG_URI = "PSPDFKit.URI";

    private MediaVideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String uri = getIntent().getStringExtra(ARG_URI);
        // With no link there is nothing to play, so the activity closes before building views;
        // videoView then stays null, which is why onDestroy checks it.
        if (uri == null) {
            finish();
            return;
        }
        final FrameLayout layout = new FrameLayout(this);
        videoView = new MediaVideoView(this);
        videoView.setMediaViewListener(this);
        layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER));
        setContentView(layout);

        // Index 0 of the result is passed as the options and index 1 as the path.
        final String[] optionsAndPath = MediaLinkUtils.extractOptionsAndPath(uri);
        videoView.start(optionsAndPath[0], optionsAndPath[1]);
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate returned early because the extra was missing.
        if (videoView != null) {
            videoView.close();
        }
        super.onDestroy();
    }

    /**
     * Once content is ready nothing more is needed here; only the error callback acts.
     */
    @Override
    public void onContentReady() {
    }

    @Override
    public void onContentError() {
        Toast.makeText(getApplicationContext(), "The video can't be played.", Toast.LENGTH_SHORT).show();
        finish();
    }
}
