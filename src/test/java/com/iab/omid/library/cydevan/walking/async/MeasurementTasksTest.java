/*
 * Robolectric tests of classes in the OMID walking.async package and of utils.c, run against
 * WebViews whose evaluated JavaScript the shadow records. setUp starts one a_2 session on a
 * WebView, and ids() wraps that session's ID in a set for the e and f constructors. RecordingTask
 * logs when its doInBackground and onPostExecute run, so a shared log shows the order of tasks.
 * source keeps whatever JSONObject was last given to its setter, so the tests can check what was
 * stored.
 */
package com.iab.omid.library.cydevan.walking.async;

import static com.cydevan.beacon.example.UnityHostExample.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.iab.omid.library.cydevan.adsession.a_2;
import com.iab.omid.library.cydevan.utils.c;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTasksTest
{
    /** The library's caller holds the last published state. */
    private final b.b_2 source = new b.b_2()
    {
        // held starts null, so a() returns null until something is stored.
        private JSONObject held;

        public JSONObject a() { return held; }

        public void a(JSONObject data) { held = data; }
    };
    private WebView view;
    private a_2 session;

    @Before
    public void setUp()
    {
        view = new WebView(RuntimeEnvironment.getApplication());
        session = new a_2(view);
        session.start();
    }

    private HashSet<String> ids()
    {
        // A new mutable set on every call, holding only this session's ID, so a session on another
        // view is left out.
        return new HashSet<>(Collections.singleton(session.getAdSessionId()));
    }

    /** Logs when it starts working and when it has finished. */
    private static class RecordingTask extends b
    {
        private final String name;
        private final List<String> log;

        RecordingTask(String name, List<String> log)
        {
            super(null);
            this.name = name;
            this.log = log;
        }

        @Override
        protected String doInBackground(Object... params)
        {
            // The log is a synchronized list in the tests because these entries may be added from
            // different threads.
            log.add("start " + name);
            return name;
        }

        @Override
        protected void onPostExecute(String s)
        {
            log.add("end " + name);
            // b's own onPostExecute is still called, after the end entry is logged.
            super.onPostExecute(s);
        }
    }

    @Test
    public void queuedTasksRunInOrderOneAtATime()
    {
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        com.iab.omid.library.cydevan.walking.async.c queue = new com.iab.omid.library.cydevan.walking.async.c();
        for (String name : new String[] { "1", "2", "3" })
        {
            queue.b(new RecordingTask(name, log));
        }
        idleUntil(() -> log.size() == 6);

        // Strict alternation is expected: each task's end entry comes before the next task's
        // start, so the three never overlap.
        assertEquals(List.of("start 1", "end 1", "start 2", "end 2", "start 3", "end 3"), log);
    }

    @Test
    public void ePublishesToItsSessionsOnly() throws Exception
    {
        WebView otherView = new WebView(RuntimeEnvironment.getApplication());
        new a_2(otherView).start();
        // Only the first session's ID is passed, so the state and the value 5 must reach view's
        // JavaScript and nothing must reach otherView's.
        new com.iab.omid.library.cydevan.walking.async.c().b(new e(source, ids(), new JSONObject("{\"x\":1}"), 5L));
        idleUntil(() -> shadowOf(view).getLastEvaluatedJavascript() != null);

        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("{\"x\":1}, 5"));
        assertNull(shadowOf(otherView).getLastEvaluatedJavascript());
    }

    @Test
    public void fPublishesAndStoresOnlyChangedState() throws Exception
    {
        JSONObject same = new JSONObject("{\"x\":1}");
        // source already holds an object equal in content to same but not the same instance.
        source.a(new JSONObject("{\"x\":1}"));
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        com.iab.omid.library.cydevan.walking.async.c queue = new com.iab.omid.library.cydevan.walking.async.c();
        queue.b(new f(source, ids(), same, 1L));
        // The recording task queued after f marks a point by which f has finished, since an
        // unchanged state gives no JavaScript to wait for.
        queue.b(new RecordingTask("after", log));
        idleUntil(() -> log.size() == 2);
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        // Identity check: with equal content, source is expected to keep its earlier object rather
        // than same.
        assertFalse(source.a() == same);

        JSONObject changed = new JSONObject("{\"x\":2}");
        queue.b(new f(source, ids(), changed, 2L));
        idleUntil(() -> shadowOf(view).getLastEvaluatedJavascript() != null);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("{\"x\":2}, 2"));
        // With changed content, both the JavaScript and the stored instance itself are expected to
        // change.
        assertSame(changed, source.a());
    }

    @Test
    public void hComparesNestedContent() throws Exception
    {
        JSONObject a = new JSONObject("{\"v\":{\"list\":[1,{\"k\":\"s\"}]},\"n\":2}");
        // Key order differs but content matches; the next cases change a nested value, shorten the
        // array, drop a key and pass null, and each must compare false.
        assertTrue(c.h(a, new JSONObject("{\"n\":2,\"v\":{\"list\":[1,{\"k\":\"s\"}]}}")));
        assertFalse(c.h(a, new JSONObject("{\"n\":2,\"v\":{\"list\":[1,{\"k\":\"t\"}]}}")));
        assertFalse(c.h(a, new JSONObject("{\"n\":2,\"v\":{\"list\":[1]}}")));
        assertFalse(c.h(a, new JSONObject("{\"n\":2}")));
        assertFalse(c.h(a, null));
    }
}
