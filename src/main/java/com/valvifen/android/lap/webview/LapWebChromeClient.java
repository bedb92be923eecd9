/*
 * Tracks whether the WebView is showing a custom view, such as fullscreen video, and forwards
 * show, hide and load-progress events to registered listeners. onBackPressed uses that flag so a
 * back press first closes the custom view, which also notifies listeners through onHideCustomView.
 */
package com.valvifen.android.lap.webview;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;

public class LapWebChromeClient extends WebChromeClient {
    private static final String LOG_TAG = "LapWebChromeClient";
    /**
     * Set by onShowCustomView and cleared by onHideCustomView; decides whether onBackPressed
     * consumes the back press.
     */
    private boolean mShowingCustomView;

    private ArrayList<LapWebChromeClientListener> mListeners;

    public LapWebChromeClient() {
        super();
        mListeners = new ArrayList<>();
    }

    /**
     * Returns true when the back press was used to hide the custom view; false leaves the caller
     * to handle it.
     */
    public boolean onBackPressed() {
        if (mShowingCustomView) {
            onHideCustomView();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        mShowingCustomView = true;
        for (LapWebChromeClientListener listener : mListeners) {
            listener.onWebViewShowCustomView(view, callback);
        }
    }

    @Override
    public void onHideCustomView() {
        mShowingCustomView = false;
        for (LapWebChromeClientListener listener : mListeners) {
            listener.onWebViewHideCustomView();
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        for (LapWebChromeClientListener listener : mListeners) {
            listener.onWebViewProgressChanged(newProgress);
        }
    }

    /**
     * A listener that is already registered, compared by equals, is refused and false is returned,
     * so each listener gets each event once.
     */
    public boolean addLapWebChromeClientListener(LapWebChromeClientListener listener) {
        if (!mListeners.contains(listener))
            return mListeners.add(listener);
        else
            return false;
    }

    public boolean removeLapWebChromeClientListener(LapWebChromeClientListener listener) {
        return mListeners.remove(listener);
    }

    public interface LapWebChromeClientListener {
        void onWebViewShowCustomView(View view, CustomViewCallback callback);
        void onWebViewHideCustomView();
        void onWebViewProgressChanged(int newProgress);
    }
}
