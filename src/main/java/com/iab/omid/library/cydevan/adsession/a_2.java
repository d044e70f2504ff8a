package com.iab.omid.library.cydevan.adsession;

import android.webkit.WebView;

import com.iab.omid.library.cydevan.publisher.AdSessionStatePublisher;

import java.util.UUID;

/**
 * An ad session; it holds its ad view weakly, and its publisher hands view state to that view.
 */
public class a_2
{
    /**
     * A fresh random UUID for each session, fixed for the life of the session.
     */
    private final String a = UUID.randomUUID().toString();
    private final com.iab.omid.library.cydevan.weakreference.a_2 b;
    private final AdSessionStatePublisher c;

    public a_2(WebView adView)
    {
        // The publisher gets this same reference, so the session and its publisher always see the
        // same view.
        b = new com.iab.omid.library.cydevan.weakreference.a_2(adView);
        c = new AdSessionStatePublisher(b);
    }

    public String getAdSessionId()
    {
        return a;
    }

    public AdSessionStatePublisher getAdSessionStatePublisher()
    {
        return c;
    }

    public void start()
    {
        // Every call adds the session to the registry again, so calling start() twice lists the
        // session twice.
        com.iab.omid.library.cydevan.internal.c.c().a(this);
    }
}
