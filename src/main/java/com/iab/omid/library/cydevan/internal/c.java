package com.iab.omid.library.cydevan.internal;

import com.iab.omid.library.cydevan.adsession.a_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Registry of the started ad sessions; c() gives the one instance.
 */
public class c
{
    private static final c a = new c();

    private final ArrayList<a_2> b = new ArrayList<>();

    public static c c()
    {
        return a;
    }

    public Collection<a_2> b()
    {
        // A read-only view. Sessions started later show up in it, and callers cannot change it.
        return Collections.unmodifiableCollection(b);
    }

    public void a(a_2 adSession)
    {
        b.add(adSession);
    }
}
