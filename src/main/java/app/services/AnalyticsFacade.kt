package app.services

import android.app.Activity
import support.AnalyticsService

abstract class AnalyticsFacade {
    companion object AnalyticsDelegate {
        /**
         * lateinit rather than nullable, so the isInitialized checks below are the only guard
         * against an unset service.
         */
        private lateinit var service: AnalyticsService

        val delegate: AnalyticsDelegate
            get() = this

        fun setService(value: AnalyticsService) {
            service = value
        }

        @JvmStatic
        fun logEvent(name: String, data: Map<String, Any?>?) {
            // Events are dropped until a service has been set
            if (!::service.isInitialized) {
                return
            }
            service.logEvent(name, data?.mapValues { it.value.toString() })
        }

        /**
         * Logs the screen the activity shows; null when it shows none of its own.
         */
        @JvmStatic
        fun trackScreen(activity: Activity, view: String?) {
            if (!::service.isInitialized) {
                return
            }
            service.logScreenView(activity, view)
        }

        @JvmStatic
        fun setUserProperty(key: String, value: String) {
            // Same rule as logEvent: properties set before setService are dropped, not queued.
            if (!::service.isInitialized) {
                return
            }
            service.setUserProperty(key, value)
        }
    }
}
