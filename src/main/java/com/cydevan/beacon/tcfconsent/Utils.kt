package com.cydevan.beacon.tcfconsent

import android.app.Activity
import android.content.pm.ApplicationInfo
import com.cydevan.beacon.Globals

/**
 * Reading activity before Unity's activity is set throws, because the property is declared
 * non-null.
 */
internal object Utils {

    /**
     * The activity that Unity runs in.
     */
    val activity: Activity
        get() = Globals.getActivity()

    /**
     * Whether the app is debuggable.
     */
    fun isDebug(): Boolean = (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
