// Stand-in for Firebase Crashlytics: nothing is sent; keys, log lines and exceptions go to the device log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun setCustomKey(key: String, value: Any) {
        Log.d(TAG, "$key=$value")
    }

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun recordException(e: Throwable) {
        Log.w(TAG, e)
    }

    fun sendUnsentReports() {
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
