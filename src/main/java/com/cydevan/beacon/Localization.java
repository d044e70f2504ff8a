/*
 * Reports the default locale in its toString form, such as en_US.
 */
package com.cydevan.beacon;

import java.util.Locale;

public class Localization
{
    public static String deviceLocale()
    {
        return Locale.getDefault().toString();
    }
}
