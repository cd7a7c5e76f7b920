// Stands in for Crashlytics (com.crashlytics.android.Crashlytics), which is not served by the
// registry: what the app reports is written to the Android log instead of a crash server.
package com.crashlytics.android

import android.util.Log

object Crashlytics {

    private const val TAG = "Crashlytics"

    @JvmStatic
    fun logException(throwable: Throwable?) {
        Log.e(TAG, "Logged exception", throwable)
    }

    @JvmStatic
    fun log(message: String?) {
        Log.i(TAG, message ?: "null")
    }
}
