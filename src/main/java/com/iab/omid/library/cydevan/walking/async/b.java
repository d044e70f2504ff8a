/*
 * AsyncTask base holding a data source and an optional completion listener. onPostExecute runs on
 * the UI thread after doInBackground and passes the task to that listener. a(ThreadPoolExecutor)
 * starts the task on the given executor instead of the default one.
 */
package com.iab.omid.library.cydevan.walking.async;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class b extends AsyncTask<Object, Void, String>
{
    public interface b_2
    {
        JSONObject a();
        void a(JSONObject data);
    }

    public interface a_2
    {
        void a(b task);
    }

    protected final b_2 b;
    private a_2 a;

    public b(b_2 src)
    {
        b = src;
    }

    public void a(a_2 l)
    {
        a = l;
    }

    @Override
    protected void onPostExecute(String s)
    {
        // Subclasses that override onPostExecute call super to keep this notification.
        if (a != null)
        {
            a.a(this);
        }
    }

    public void a(ThreadPoolExecutor executor)
    {
        executeOnExecutor(executor);
    }
}
