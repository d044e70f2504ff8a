/*
 * Gives the plug-in Unity's current activity and runs work on its UI thread; both need
 * UnityPlayer.currentActivity to be non-null.
 */
package com.cydevan.beacon;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class Globals
{
    /**
     * The activity that Unity runs in.
     */
    public static Activity getActivity()
    {
        return UnityPlayer.currentActivity;
    }

    public static void runOnUiThread(Runnable runnable)
    {
        getActivity().runOnUiThread(runnable);
    }
}
