/*
 * Forwards every CrashlyticsService call to the FirebaseCrashlytics singleton, fetching the
 * instance again on each call. This covers custom keys of each primitive type, breadcrumb logs,
 * recorded exceptions and sending any unsent reports.
 */
package app.host3

import com.google.firebase.crashlytics.FirebaseCrashlytics
import support.CrashlyticsService

class CrashlyticsReporter : CrashlyticsService {
    override fun setLong(key: String, value: Long) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setBoolean(key: String, value: Boolean) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun sendUnsentReports() {
        FirebaseCrashlytics.getInstance().sendUnsentReports()
    }

    override fun setInt(key: String, value: Int) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)

    }

    override fun setFloat(key: String, value: Float) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setString(key: String, value: String?) {
        // A null value is stored as the text "null", so the key is still written.
        FirebaseCrashlytics.getInstance().setCustomKey(key, value ?: "null")
    }

    override fun recordException(e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    override fun log(s: String) {
        FirebaseCrashlytics.getInstance().log(s)
    }
}
