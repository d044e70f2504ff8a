/*
 * Abstract task base that carries a JSON payload, a long value and its own copy of an id set for
 * subclasses.
 */
package com.iab.omid.library.cydevan.walking.async;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class a_2 extends b
{
    protected final HashSet<String> c_2;
    protected final long e;
    protected final JSONObject d;

    public a_2(b.b_2 dataSource, HashSet<String> ids, JSONObject data, long t)
    {
        super(dataSource);
        // Copied, so later changes to the caller's set do not change which ids this task matches.
        c_2 = new HashSet<>(ids);
        d = data;
        e = t;
    }
}
