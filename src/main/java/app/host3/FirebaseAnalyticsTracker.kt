/*
 * Implements AnalyticsService on top of Firebase Analytics. The instance is created lazily from
 * the AppContext's context. Event data maps are copied into Bundles, and screen views go out as
 * the standard screen-view event.
 */
package app.host3

import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import core.AppContext
import app.log.Logger
import support.AnalyticsService
import java.util.LinkedHashMap

class FirebaseAnalyticsTracker : AnalyticsService {
    /**
     * Lazy, so FirebaseAnalytics.getInstance runs only on the first event or property.
     */
    private val analyticsLazy = lazy { createFirebaseAnalytics() }

    private fun createFirebaseAnalytics(): FirebaseAnalytics {
        return FirebaseAnalytics.getInstance(AppContext.getInstance().getContext())
    }


    private val analytics: FirebaseAnalytics
    get() = analyticsLazy.value

    override fun logEvent(name: String, data: Map<String, String>?) {
        Logger.debug("RsFirebaseAnalytics", name)
        // Null data sends a null Bundle, while an empty map sends an empty Bundle.
        val bundle: Bundle? = if (data != null) {
            val bundle = Bundle()
            data.forEach {
                bundle.putString(it.key, it.value)
            }
            bundle
        } else null

        analytics.logEvent(name, bundle)
    }

    override fun logScreenView(activity: Activity, view: String?) {
        val data = LinkedHashMap<String, String>()
        // A null view still logs the event, with an empty Bundle rather than a null one.
        if (view != null) {
            data["firebase_screen_id"] = view
        }
        logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, data)
    }

    override fun setUserProperty(key: String, value: String?) {
        analytics.setUserProperty(key, value)
    }
}
