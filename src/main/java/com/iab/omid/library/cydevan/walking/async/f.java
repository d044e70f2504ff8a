/*
 * Works like e, but doInBackground returns null without touching the data source when utils.c.h(d,
 * b.a()) is true; otherwise it stores d through b.a(d) and returns its string. onPostExecute skips
 * the sessions for a null or empty string but still calls super, so a queue waiting on this task
 * moves on.
 */
package com.iab.omid.library.cydevan.walking.async;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class f extends com.iab.omid.library.cydevan.walking.async.a_2
{
    public f(b.b_2 src, HashSet<String> ids, JSONObject data, long t)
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
                    adSession.getAdSessionStatePublisher().b(json, e);
                }
            }
        }
    }

    @Override
    protected String doInBackground(Object... params)
    {
        if (com.iab.omid.library.cydevan.utils.c.h(d, b.a())) return null;
        b.a(d);
        return d.toString();
    }

    @Override
    protected void onPostExecute(String json)
    {
        if (!TextUtils.isEmpty(json))
        {
            b(json);
        }
        super.onPostExecute(json);
    }
}
