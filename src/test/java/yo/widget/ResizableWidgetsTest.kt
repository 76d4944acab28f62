/*
 * Asserts that each of the listed widget providers declares resizeMode as both horizontal and
 * vertical in the appwidget-provider xml found through its receiver's meta-data.
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.small.NanoWidgetProvider

@RunWith(RobolectricTestRunner::class)
class ResizableWidgetsTest {
    /** The launcher offers a placed widget's resize only where its provider info allows it. */
    @Test
    fun eachWidgetKindCanBeResizedOnTheLauncher() {
        val app = RuntimeEnvironment.getApplication()
        for (provider in listOf(NanoWidgetProvider::class.java, ForecastWidgetProvider::class.java, ClockWidgetProvider::class.java)) {
            val receiver = app.packageManager.getReceiverInfo(ComponentName(app, provider), PackageManager.GET_META_DATA)
            // The provider xml resource id comes from the receiver's APPWIDGET_PROVIDER meta-data.
            val xml = app.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
            // Moves the parser to the appwidget-provider start tag, whose attributes are read
            // below.
            while (xml.name != "appwidget-provider") xml.next()
            // Both resize flags combined; equality is required, so a provider allowing only one
            // direction fails.
            val both = AppWidgetProviderInfo.RESIZE_HORIZONTAL or AppWidgetProviderInfo.RESIZE_VERTICAL
            // An absent attribute reads as 0 and fails; the provider's simple name labels the
            // failure.
            assertEquals(provider.simpleName, both, xml.getAttributeIntValue("http://schemas.android.com/apk/res/android", "resizeMode", 0))
        }
    }
}
