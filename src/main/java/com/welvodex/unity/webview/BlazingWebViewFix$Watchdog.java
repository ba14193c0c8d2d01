/*
 * Captures the load token and URL when watch runs and compares them with the shared counters when
 * the 10-second post fires.
 */
package com.welvodex.unity.webview;

/**
 * Force-finishes one page load that is still the newest and has not finished
 * before the deadline.
 */
public class BlazingWebViewFix$Watchdog implements Runnable {
    private final int token;
    private final String url;

    public BlazingWebViewFix$Watchdog(int token, String url) {
        this.token = token;
        this.url = url;
    }

    @Override
    public void run() {
        if (BlazingWebViewFix.load != token) return;
        if (BlazingWebViewFix.done == token) return;
        final UnityWebViewClient owner = BlazingWebViewFix.client;
        if (owner == null) return;
        // done and forced are set before the call, so the next finished() reports this load as
        // force-finished.
        BlazingWebViewFix.done = token;
        BlazingWebViewFix.forced = true;
        owner.forceFinish(url);
    }
}
