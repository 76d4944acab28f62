/*
 * Builds the concrete platform services behind the app's interfaces, returning a new instance on
 * each call. These cover analytics, review requests, app updates, crash reporting, Google maps,
 * the platform bridge and activity helpers.
 */
package app.host3

import android.app.Activity
import android.content.Context
import app.review.InAppReview
import app.services.PlatformBridge
import app.update.google.GoogleAppUpdate
import bridge.PlatformBridgeImpl
import rating.ReviewRequester
import maps.MapProviderFactory
import platform.PlatformHelper
import platformimpl.DefaultPlatformHelper
import pureandroid.PureAndroidHelper
import support.AnalyticsService
import support.CrashlyticsService
import ui.ActivityHelper
import appupdate.AppUpdate

class ServiceFactory {
    fun createAnalytics(): AnalyticsService = FirebaseAnalyticsTracker()

    fun createLogger(): ReviewRequester = InAppReview()

    fun createSettings(): AppUpdate = GoogleAppUpdate()

    fun createCrashReporter(): CrashlyticsService = CrashlyticsReporter()

    fun createPlatformHelper(context: Context, id: String): PlatformHelper {
        // Only the exact id "pure_android" selects PureAndroidHelper. Every other id gets
        // DefaultPlatformHelper.
        return if (id == "pure_android") {
            PureAndroidHelper(context)
        }
        else {
            DefaultPlatformHelper(context)
        }
    }

    fun createMapProvider(): MapProviderFactory = GoogleMapProviderFactory()

    fun createDataSource(): PlatformBridge = PlatformBridgeImpl()

    fun createActivityHelper(activity: Activity): ActivityHelper = ActivityHelper(activity)
}
