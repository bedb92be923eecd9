/*
 * Intercepts link navigation in a WebView and turns "native" scheme URLs and mailto links into
 * listener callbacks instead of page loads. It also reports the topic id of each local file page
 * that finishes loading. shouldOverrideUrlLoading returns true only for URLs it dispatched, so any
 * other URL loads normally. Listeners are kept in a list that refuses duplicates.
 */
package com.valvifen.android.lap.webview;

import android.content.Context;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

public class LapWebViewClient extends WebViewClient {
    private Context mContext;
    private ArrayList<LapWebViewClientListener> mListeners;
    private static final String LOG_TAG = "LapWebViewClient";

    public LapWebViewClient() {
        super();
        mListeners = new ArrayList<>();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String urlScheme = null;
        String host = null;
        boolean consumed = false;
        Uri uri = Uri.parse(url);

        urlScheme = uri.getScheme();
        if (urlScheme.equals("native")) {
            host = uri.getHost();
            // A "native" URL without a host matches none of the hosts below.
            if ("search".equals(host)) {
                for (LapWebViewClientListener listener : mListeners) {
                    listener.onSearchUrlLoading();
                }
                consumed = true;
            } else if ("modal".equals(host)) {
                // The type parameter picks the modal; any other or missing type leaves the URL
                // unconsumed.
                String type = uri.getQueryParameter("type");
                // The src value is passed on as it is and may be null; the URL is consumed either
                // way.
                if ("image".equals(type)) {
                    String imagePath = uri.getQueryParameter("src");
                    for (LapWebViewClientListener listener : mListeners) {
                        listener.onImageUrlLoading(imagePath);
                    }
                    consumed = true;
                } else if ("external".equals(type)) {
                    String src = uri.getQueryParameter("src");
                    String color = uri.getQueryParameter("color");
                    // The color is given without its leading hash, so color=336699 becomes
                    // "#336699"; a missing color gives "#FFFFFF".
                    color = "#" + (color == null ? "FFFFFF" : color);
                    // Without src no listener is called and the URL stays unconsumed, so the
                    // WebView loads it itself.
                    if (src != null) {
                        for (LapWebViewClientListener listener : mListeners) {
                            listener.onWebDialogUrlLoading(src, color);
                        }
                        consumed = true;
                    }
                }
            } else if ("external".equals(host)) {
                // Reads the url parameter, not src; if it is missing, listeners receive null.
                String src = uri.getQueryParameter("url");
                for (LapWebViewClientListener listener : mListeners) {
                    listener.onInlineExternalUrlLoading(src);
                }
                consumed = true;
            }
        } else if (urlScheme.equals("mailto")) {
            // "mailto" links are handed to the listeners

            final MailTo mailTo = MailTo.parse(url);
            for (LapWebViewClientListener listener : mListeners) {
                listener.onMailtoUrlLoading(mailTo);
            }
            consumed = true;
        }

        // True tells the WebView to skip loading the URL; schemes and hosts not matched above
        // return false.
        return consumed;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        String topicID = null;
        Uri uri = Uri.parse(url);
        String path = uri.getLastPathSegment();

        // Only file URLs yield a topic id; for example ".../topics/intro.html" gives the last
        // segment "intro.html" and the id "intro".
        if (URLUtil.isFileUrl(url)) {
            if (path != null) {
                try {
                    // extract topic id written as "topicname.html"
                    topicID = path.substring(0, path.lastIndexOf('.'));
                } catch (IndexOutOfBoundsException e) {
                    // A segment with no dot makes lastIndexOf return -1, so substring throws and
                    // the page yields no topic id.
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                    topicID = null;
                }
            }
        }
        // An empty id, as from a segment named ".html", notifies no listener.
        if (topicID != null && topicID.length() > 0) {
            for (LapWebViewClientListener listener : mListeners) {
                listener.onPageFinished(topicID);
            }
        }
    }

    public boolean addLapWebViewClientListener(LapWebViewClientListener listener) {
        if (!mListeners.contains(listener))
            return mListeners.add(listener);
        else
            return false;
    }

    public boolean removeLapWebViewClientListener(LapWebViewClientListener listener) {
        return mListeners.remove(listener);
    }

    /**
     * Replaces the default handling with an empty body, so this client neither supplies
     * credentials nor cancels the request.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    }

    public interface LapWebViewClientListener {
        void onPageFinished(String topicID);
        void onSearchUrlLoading();
        void onImageUrlLoading(String path);
        void onWebDialogUrlLoading(String url, String headerColor);
        void onInlineExternalUrlLoading(String inlineUrl);
        void onMailtoUrlLoading(MailTo mailTo);
    }
}
