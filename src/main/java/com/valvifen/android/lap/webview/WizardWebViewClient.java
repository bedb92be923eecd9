/*
 * Turns "native" scheme links clicked in a wizard page into listener callbacks for install, cancel
 * and alert actions. It also reports load errors of the wizard page itself.
 * shouldOverrideUrlLoading returns true only for these three hosts, so other URLs load in the
 * WebView as usual.
 */
package com.valvifen.android.lap.webview;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

public class WizardWebViewClient extends WebViewClient {
    private ArrayList<WizardWebViewClientListener> mListeners;
    private static final String LOG_TAG = "LapWebViewClient";

    public WizardWebViewClient() {
        super();
        mListeners = new ArrayList<>();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean consumed = false;
        Uri uri = Uri.parse(url);
        String urlScheme = uri.getScheme();

        // A URL without a scheme throws here, as in LapWebViewClient.
        if (urlScheme.equals("native")) {
            String host = uri.getHost();
            if ("install".equals(host)) {
                String configuration = uri.getQueryParameter("configuration");
                String message = uri.getQueryParameter("message");
                String title = uri.getQueryParameter("title");
                for (WizardWebViewClientListener listener : mListeners) {
                    listener.onWebViewInstallLinkClick(configuration, message, title);
                }
                consumed = true;
            } else if ("cancel".equals(host)) {
                for (WizardWebViewClientListener listener : mListeners) {
                    listener.onWebViewCancelLinkClick();
                }
                consumed = true;
            } else if ("alert".equals(host)) {
                // The message is null when the link has no message parameter.
                String message = uri.getQueryParameter("message");
                for (WizardWebViewClientListener listener : mListeners) {
                    listener.onWebViewShowAlertDialog(message);
                }
                consumed = true;
            }
        }

        // True stops the WebView from loading the link; a "native" URL with another host, or with
        // no host, returns false.
        return consumed;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only errors whose failing URL contains "wizard.html" reach listeners; failures of other
        // resources are only logged.
        if (failingUrl.contains("wizard.html")) {
            for (WizardWebViewClientListener listener : mListeners) {
                listener.onWebViewCouldNotLoadWizard(errorCode, description);
            }
        }
        Log.d(LOG_TAG, "Failure");
    }

    /**
     * A listener already in the list, compared by equals, is not added again, and false is
     * returned.
     */
    public boolean addWizardWebViewClientListener(WizardWebViewClientListener listener) {
        if (!mListeners.contains(listener)) {
            return mListeners.add(listener);
        } else {
            return false;
        }
    }

    /**
     * Returns false when the listener was not registered.
     */
    public boolean removeLapWebViewClientListener(WizardWebViewClientListener listener) {
        return mListeners.remove(listener);
    }

    public interface WizardWebViewClientListener {
        void onWebViewShowAlertDialog(String message);
        void onWebViewCancelLinkClick();
        void onWebViewInstallLinkClick(String config, String message, String title);
        void onWebViewCouldNotLoadWizard(int errorCode, String description);
    }
}
