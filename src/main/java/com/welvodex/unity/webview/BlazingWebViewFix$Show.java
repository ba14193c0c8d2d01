/*
 * Holds one show request's view, wrapper and seq token, and acts as both trigger paths for that
 * request.
 */
package com.welvodex.unity.webview;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Reveals the view for one show request, either when the visual state
 * callback completes or from the 600 ms fallback. Only the newest request
 * takes effect.
 */
public class BlazingWebViewFix$Show extends WebView.VisualStateCallback implements Runnable {
    private final WebView view;
    private final FrameLayout layout;
    private final int token;

    public BlazingWebViewFix$Show(WebView view, FrameLayout layout, int token) {
        this.view = view;
        this.layout = layout;
        this.token = token;
    }

    @Override
    public void onComplete(long frameId) {
        run();
    }

    @Override
    public void run() {
        // A later hide or show has moved seq on, so this request is stale and must not reveal.
        if (BlazingWebViewFix.seq != token) return;
        final WebView webView = view;
        // The second of the two triggers lands here and skips refocusing.
        if (webView.getVisibility() == View.VISIBLE) return;
        webView.setVisibility(View.VISIBLE);
        layout.requestFocus();
        webView.requestFocus();
    }
}
