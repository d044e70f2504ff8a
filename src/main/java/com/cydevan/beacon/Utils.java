package com.cydevan.beacon;

import android.content.Context;

public class Utils
{
    /**
     * The package name of the app that installed this one, or null when unknown.
     */
    public static String getInstallSource()
    {
        // Any failure, including a missing Unity activity, reads as an unknown installer.
        try
        {
            final Context context = Globals.getActivity();
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
