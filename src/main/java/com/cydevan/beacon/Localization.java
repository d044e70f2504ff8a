package com.cydevan.beacon;

import android.content.res.Resources;

public class Localization
{
    public static String deviceLocale()
    {
        return Resources.getSystem().getConfiguration().getLocales().get(0).toString();
    }
}
