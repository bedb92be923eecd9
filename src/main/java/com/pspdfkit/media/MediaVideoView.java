/*
 * Plays a video from a link inside a VideoView with a MediaController attached. A call to start()
 * rewrites "localhost/" links into the media content provider's URI and parses the content-type
 * options into playback settings. Once prepared, the view seeks to the configured offset and can
 * autoplay when the seek completes. Errors and readiness are reported to a MediaViewListener,
 * whose setter also registers the prepared and error callbacks.
 */
package com.pspdfkit.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Video view used for media playback.
 */
public class MediaVideoView extends VideoView implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaViewController {

    private MediaController mediaController;

    MediaLinkUtils.VideoSettings videoSettings;

    MediaViewListener mediaViewListener;

    public MediaVideoView(Context context) {
        super(context);
        init(context);
    }

    public MediaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MediaVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {

        // setZOrderOnTop(true) places this SurfaceView's surface above the window that contains
        // it.
        setZOrderOnTop(true);

        mediaController = new MediaController(context);
        setMediaController(mediaController);
    }

    /**
     * The prepared and error callbacks are registered only here, so onPrepared and onError never
     * run unless a listener has been set.
     */
    public void setMediaViewListener(MediaViewListener mediaViewListener) {
        this.mediaViewListener = mediaViewListener;
        setOnPreparedListener(this);
        setOnErrorListener(this);
    }

    @Override
    public void start(String contentType, String URL) {
        if (URL.startsWith("localhost/")) {
            URL = "content://com.pspdfkit.media/" + URL.replace("localhost/", "");
        }

        // Any exception from setting the path or parsing the options is reported as a content
        // error instead of being thrown.
        try {
            setVideoPath(URL);
            this.videoSettings = MediaLinkUtils.getVideoSettingsFromOptions(contentType);
        } catch (Exception e) {
            if (mediaViewListener != null) {
                mediaViewListener.onContentError();
            }
        }
    }

    @Override
    public void close() {
        stopPlayback();
        setMediaController(null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mediaViewListener != null) {
            mediaViewListener.onContentError();
            // Returning true marks the error as handled; false leaves it to VideoView's own error
            // handling.
            return true;
        }

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mediaViewListener != null) {
            mediaViewListener.onContentReady();
        }

        mediaController.show();

        // The offset is multiplied by 1000 to give the milliseconds seekTo expects, clamped to the
        // duration; offset 5 with a 3000 ms clip seeks to 3000.
        mp.seekTo(Math.min(mp.getDuration(), videoSettings.offset * 1000));
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (videoSettings.autoplay) {
                    // Autoplay waits for the seek to finish so playback begins at the offset.
                    start();
                }
            }
        });
    }
}
