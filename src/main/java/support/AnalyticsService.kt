package support

import android.app.Activity

/**
 * An analytics service: named events with string parameters, screen views and user properties.
 */
interface AnalyticsService {
    fun logEvent(name: String, data: Map<String, String>?)

    fun logScreenView(activity: Activity, view: String?)

    fun setUserProperty(key: String, value: String?)
}
