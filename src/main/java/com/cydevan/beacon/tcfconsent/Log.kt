/*
 * Wraps android.util.Log for the consent code. Callers pass their own tags, while isEnabled checks
 * only the fixed BeaconConsentSDK tag at INFO level.
 */
package com.cydevan.beacon.tcfconsent

/**
 * Consent logging over android.util.Log.
 */
internal object Log {

    private const val TAG = "BeaconConsentSDK"

    fun isEnabled(): Boolean = android.util.Log.isLoggable(TAG, android.util.Log.INFO)

    fun i(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }

    fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable) {
        android.util.Log.e(tag, message, throwable)
    }
}
