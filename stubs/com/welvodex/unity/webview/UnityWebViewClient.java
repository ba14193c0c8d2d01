/*
 * Stand-in for the web-view plug-in's UnityWebViewClient, which cannot be had here. forceFinish ends
 * a page load the way the plug-in's page-finished path does: it asks BlazingWebViewFix.finished()
 * and logs the url with the flag that came back.
 */
package com.welvodex.unity.webview;

import android.util.Log;

public class UnityWebViewClient {
    public void forceFinish(String url) {
        boolean forced = BlazingWebViewFix.finished();
        Log.i("UnityWebViewClient", "page finished " + url + " forced=" + forced);
    }
}
