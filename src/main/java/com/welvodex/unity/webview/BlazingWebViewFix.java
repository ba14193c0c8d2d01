/*
 * Coordinates WebView reveals and page-load timeouts through static counters shared with the Show
 * and Watchdog runnables. hide and show each bump seq, so a reveal scheduled by an earlier show
 * finds a stale token and does nothing. watch bumps load and posts a watchdog for it. finished
 * records that load as done, so the watchdog stands down; if it is still pending after 10 seconds,
 * the watchdog calls forceFinish on client. All callbacks are posted to the view, so they run on
 * its thread, and the state is shared by every WebView.
 */
package com.welvodex.unity.webview;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Delays revealing a WebView until its content has been drawn, and
 * force-finishes page loads that never complete.
 */
public class BlazingWebViewFix {
    // Incremented on every hide() and show(). A pending reveal only applies
    // while it still holds the newest value.
    public static int seq = 0;

    // Incremented on every watched page load; forced is set when the
    // watchdog finished the newest load itself.
    public static int load = 0;
    public static boolean forced = false;

    // Client told to finish a load the watchdog gave up on, and the newest
    // load already finished, either normally or by the watchdog.
    public static UnityWebViewClient client = null;
    public static int done = 0;

    /**
     * Marks the newest load as finished and reports whether it was
     * force-finished by the watchdog. The flag is cleared on read.
     */
    public static boolean finished() {
        // Recording the newest load as done makes its pending watchdog find done equal to its
        // token and return.
        done = load;
        if (!forced) return false;
        forced = false;
        return true;
    }

    public static void hide(WebView view) {
        seq++;
        view.setVisibility(View.GONE);
    }

    public static void show(WebView view, FrameLayout wrapper) {
        final int now = ++seq;
        // Below API 23 there is no postVisualStateCallback, and a view that is already visible
        // needs no delayed reveal, so both cases show and focus at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            wrapper.requestFocus();
            view.requestFocus();
            return;
        }
        // Reveal once the current visual state has been drawn, or 600 ms
        // later at the latest, whichever happens first.
        view.setVisibility(View.INVISIBLE);
        final Show rendered = new Show(view, wrapper, now);
        // The same Show object is both the visual-state callback and the 600 ms fallback.
        // Whichever fires first reveals the view, and the other then finds it visible and returns.
        view.postVisualStateCallback(now, rendered);
        view.postDelayed(rendered, 600);
    }

    public static void watch(WebView view, String url) {
        final int now = ++load;
        // A new load clears any forced flag left by the previous one, so finished reports only on
        // the newest load.
        forced = false;
        // Force-finish this load if it has not finished within 10 seconds.
        view.postDelayed(new Watchdog(now, url), 10000);
    }

    /**
     * Reveals the view for one show request, either when the visual state
     * callback completes or from the 600 ms fallback. Only the newest request
     * takes effect.
     *
     * Holds one show request's view, wrapper and seq token, and acts as both trigger paths for
     * that request.
     */
    public static class Show extends WebView.VisualStateCallback implements Runnable {
        private final WebView view;
        private final FrameLayout layout;
        private final int token;

        public Show(WebView view, FrameLayout layout, int token) {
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
            if (seq != token) return;
            // The second of the two triggers lands here and skips refocusing.
            if (view.getVisibility() == View.VISIBLE) return;
            view.setVisibility(View.VISIBLE);
            layout.requestFocus();
            view.requestFocus();
        }
    }

    /**
     * Force-finishes one page load that is still the newest and has not finished
     * before the deadline.
     *
     * Captures the load token and URL when watch runs and compares them with the shared counters
     * when the 10-second post fires.
     */
    public static class Watchdog implements Runnable {
        private final int token;
        private final String url;

        public Watchdog(int token, String url) {
            this.token = token;
            this.url = url;
        }

        @Override
        public void run() {
            if (load != token) return;
            if (done == token) return;
            final UnityWebViewClient owner = client;
            if (owner == null) return;
            // done and forced are set before the call, so the next finished() reports this load as
            // force-finished.
            done = token;
            forced = true;
            owner.forceFinish(url);
        }
    }
}
