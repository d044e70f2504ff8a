// Stand-in for Unity's UnityPlayer: Unity, the engine that loads this plug-in, is not rebuilt.
// The host (the example or a test) sets currentActivity, as Unity does for the activity it runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
