/*
 * Task that turns its JSON payload into a string in the background. Then, on the UI thread, it
 * passes that string and the long e to the state publisher's a method for each session in
 * internal.c.c().b() whose id is in the copied set, skipping this when c() returns null.
 * super.onPostExecute then notifies the listener.
 */
package com.iab.omid.library.cydevan.walking.async;

import java.util.HashSet;

import org.json.JSONObject;

public class e extends com.iab.omid.library.cydevan.walking.async.a_2
{
    public e(b.b_2 src, HashSet<String> ids, JSONObject data, long t)
    {
        super(src, ids, data, t);
    }

    private void b(String json)
    {
        com.iab.omid.library.cydevan.internal.c adSessionManager = com.iab.omid.library.cydevan.internal.c.c();
        if (adSessionManager != null)
        {
            for (com.iab.omid.library.cydevan.adsession.a_2 adSession : adSessionManager.b())
            {
                if (c_2.contains(adSession.getAdSessionId()))
                {
                    adSession.getAdSessionStatePublisher().a(json, e);
                }
            }
        }
    }

    @Override
    protected String doInBackground(Object... params)
    {
        return d.toString();
    }

    @Override
    protected void onPostExecute(String json)
    {
        b(json);
        super.onPostExecute(json);
    }
}
