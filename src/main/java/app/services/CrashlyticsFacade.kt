/*
 * Acts as a static front for crash reporting: it forwards logs, exceptions and custom keys to an
 * optional CrashlyticsService and keeps its own copy of the keys for the local log. Until
 * setCrashlytics is called, service calls are skipped, but keys are still copied and exceptions
 * are still written to Log. Each key setter posts its update of customKeys to
 * Platform.dispatcher(), and recordException posts the dump of those keys the same way. Many
 * aliases, such as report, exception, setKey and warning, all lead to recordException, setString
 * or setBoolean.
 */
package app.services

import support.CrashlyticsService
import core.Log
import core.Platform

abstract class CrashlyticsFacade {
    companion object {
        private var crashlytics: CrashlyticsService? = null
        /**
         * Values are stored as strings. A null String value is kept as a null entry and logged as
         * "key=null".
         */
        private val customKeys = HashMap<String, String?>()

        fun setCrashlytics(value: CrashlyticsService) {
            crashlytics = value
        }

        /**
         * INSTANCE, reporter and instance all expose the same companion object to callers that
         * expect a singleton reference.
         */
        @JvmField
        val INSTANCE = this

        @JvmField
        val reporter = this

        @JvmStatic
        val instance: Companion
            get() = this

        @JvmStatic
        fun log(e: Throwable) {
            // Sends only the exception's toString text as a log line; the exception itself is not
            // recorded.
            log(e.toString())
        }

        @JvmStatic
        fun warn(message: String) {
            log(message)
        }

        @JvmStatic
        fun logException(e: Throwable) = recordException(e)

        @JvmStatic
        fun reportException(e: Throwable) = recordException(e)

        @JvmStatic
        fun report(e: Throwable) = recordException(e)

        @JvmStatic
        fun exception(e: Throwable) = recordException(e)

        @JvmStatic
        fun recordNonFatal(e: Throwable) = recordException(e)

        /**
         * A key written before the exception it explains is recorded.
         */
        @JvmStatic
        fun logWarning(key: String, value: String?) = setString(key, value)

        @JvmStatic
        fun warning(key: String, value: String?) = setString(key, value)

        @JvmStatic
        fun setKey(key: String, value: String?) = setString(key, value)

        @JvmStatic
        fun setCustomKey(key: String, value: String?) = setString(key, value)

        @JvmStatic
        fun setCustomKey(key: String, value: Boolean) = setBoolean(key, value)

        @JvmStatic
        fun log(message: String) {
            crashlytics?.log(message)
        }

        /**
         * Wraps the message in an IllegalStateException so it is reported as a non-fatal whose
         * stack trace starts inside this method.
         */
        @JvmStatic
        fun logError(message: String) {
            recordException(IllegalStateException(message))
        }

        @JvmStatic
        fun recordException(throwable: Throwable) {
            crashlytics?.recordException(throwable)
            // Posted rather than run inline, so the dump comes after the key updates that setters
            // posted earlier.
            Platform.dispatcher().post {
                logCustomKeys()
            }
            Log.log("[MpCrashlytics.Exception] ${throwable.message}\n${throwable.stackTraceToString()}")
        }

        fun checkForUnsentReportsAsync() {
            Platform.dispatcher().post {
                checkForUnsentReports()
            }
        }

        @JvmStatic
        fun setBoolean(key: String, value: Boolean) {
            Platform.dispatcher().post {
                applyBoolean(key, value)
            }
            // The service receives the value at once, while the local copy is updated later
            // through the dispatcher.
            crashlytics?.setBoolean(key, value)
        }

        fun setFloat(key: String, value: Float) {
            Platform.dispatcher().post {
                applyFloat(key, value)
            }
            crashlytics?.setFloat(key, value)
        }

        @JvmStatic
        fun setInt(key: String, value: Int) {
            Platform.dispatcher().post {
                applyInt(key, value)
            }
            crashlytics?.setInt(key, value)
        }

        @JvmStatic
        fun setLong(key: String, value: Long) {
            Platform.dispatcher().post {
                applyLong(key, value)
            }
            crashlytics?.setLong(key, value)
        }

        @JvmStatic
        fun setString(key: String, value: String?) {
            Platform.dispatcher().post {
                applyString(key, value)
            }
            crashlytics?.setString(key, value)
        }

        private fun logCustomKeys() {
            for ((key, value) in customKeys) {
                Log.log("$key=$value")
            }
        }

        private fun checkForUnsentReports() {
            crashlytics?.sendUnsentReports()
        }

        private fun applyBoolean(key: String, value: Boolean) {
            customKeys[key] = value.toString()
        }

        private fun applyFloat(key: String, value: Float) {
            customKeys[key] = value.toString()
        }

        private fun applyInt(key: String, value: Int) {
            customKeys[key] = value.toString()
        }

        private fun applyLong(key: String, value: Long) {
            customKeys[key] = value.toString()
        }

        private fun applyString(key: String, value: String?) {
            customKeys[key] = value
        }
    }
}
