package com.iab.omid.library.cydevan.publisher;

import android.webkit.WebView;

import com.iab.omid.library.cydevan.weakreference.a_2;

/**
 * Hands view state to the measurement script in the session's WebView; nothing happens once the
 * view is gone.
 */
public class AdSessionStatePublisher
{
    private final a_2 a;

    public AdSessionStatePublisher(a_2 adView)
    {
        a = adView;
    }

    public void a(String json, long timestamp)
    {
        a("omidBridge.setNativeViewHierarchy", json, timestamp);
    }

    public void b(String json, long timestamp)
    {
        a("omidBridge.updateNativeViewHierarchy", json, timestamp);
    }

    /**
     * For example, a with {"v":1} and 1000 runs omidBridge.setNativeViewHierarchy({"v":1}, 1000).
     * b runs updateNativeViewHierarchy in the same way.
     */
    private void a(String function, String json, long timestamp)
    {
        final WebView webView = (WebView) a.get();
        if (webView != null)
        {
            // The JSON is an object literal, so it stands as the script's argument as it is.
            webView.evaluateJavascript(function + "(" + json + ", " + timestamp + ")", null);
        }
    }
}
