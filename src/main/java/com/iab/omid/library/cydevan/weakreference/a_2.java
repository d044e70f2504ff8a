/*
 * Weak reference to a View, so holding it does not keep the view from being garbage-collected.
 */
package com.iab.omid.library.cydevan.weakreference;

import android.view.View;

import java.lang.ref.WeakReference;

public class a_2 extends WeakReference<View>
{
    public a_2(View referent)
    {
        super(referent);
    }
}
