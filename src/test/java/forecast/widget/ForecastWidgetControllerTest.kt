/*
 * Two tests each create a forecast widget through Host's widget helper for a loaded location. They
 * then load forecast weather for it and idle the looper before inflating the RemoteViews, so the
 * views show weather that arrived after the controller was created. The first checks the location
 * title, that forecast_days has at least one child, and that no visible TextView in the tree is
 * empty. The second checks that the second day tile shows the temperature of the forecast interval
 * at the location's local noon tomorrow.
 */
package forecast.widget

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.WeatherRequest
import yo.widget.WidgetInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ForecastWidgetControllerTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun forecastWidgetShowsItsLocationAndForecastDays() {
        YoModel.options = Options()
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:3143244").also { it.clientItem = "test" }))
        val context = RuntimeEnvironment.getApplication()
        Host.attachApplication(context)
        Host.onLoadFinished()
        Host.getModel().widgetManager.addWidget(WidgetInfo(11, 3, "gn:3143244"))
        val controller = Host.shared.widgetHelper.createWidget(context, 3, 11)!!
        local.run(WeatherLoadTask(WeatherRequest("gn:3143244", "forecast").also { it.clientItem = "test" }))
        shadowOf(Looper.getMainLooper()).idle()

        val view = controller.createRemoteViews()!!.apply(context, FrameLayout(context))

        assertEquals(LocationInfoCache.get("gn:3143244")!!.formatTitle(), view.findViewById<TextView>(R.id.location_name).text.toString())
        assertTrue(view.findViewById<ViewGroup>(R.id.forecast_days).childCount > 0)
        // It fills no time or date (the clock's lines), so it shows no blank line.
        val blank = ArrayList<String>()
        // Walks depth-first over visible views only: an invisible or gone view is skipped along
        // with its whole subtree. Each visible, empty TextView adds its resource entry name, and
        // one with no id would make getResourceEntryName throw.
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isEmpty()) blank.add(context.resources.getResourceEntryName(v.id))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        // Comparing with an empty list makes a failure print the names of the blank views.
        assertEquals(emptyList<String>(), blank)
    }

    /**
     * A day tile shows the temperature at noon where the place is: Toronto is 5 hours behind
     * the forecast's GMT times.
     */
    @Test
    fun dayTileShowsTheTemperatureAtThePlacesNoon() {
        YoModel.options = Options()
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:6167865").also { it.clientItem = "test" }))
        val context = RuntimeEnvironment.getApplication()
        Host.attachApplication(context)
        Host.onLoadFinished()
        Host.getModel().widgetManager.addWidget(WidgetInfo(13, 3, "gn:6167865"))
        val controller = Host.shared.widgetHelper.createWidget(context, 3, 13)!!
        local.run(WeatherLoadTask(WeatherRequest("gn:6167865", "forecast").also { it.clientItem = "test" }))
        shadowOf(Looper.getMainLooper()).idle()

        val view = controller.createRemoteViews()!!.apply(context, FrameLayout(context))

        val forecast = controller.locationRef.getLocation().weather.forecast
        // 36 h is 24 h to the next day plus 12 h to noon, counted from the date createTodayDate
        // gives, in local time.
        val tomorrowNoon = forecast.createTodayDate() + 36 * 3_600_000L
        // localToGmt with the location's time zone turns that local noon into GMT for the interval
        // lookup. For a place 5 hours behind GMT, local noon is 17:00 GMT. A null result fails the
        // test through !!.
        val interval = forecast.findForecastIntervalForGmt(TimeUtils.localToGmt(tomorrowNoon, LocationInfoCache.get("gn:6167865")!!.timeZone))!!
        // Index 1 is the second tile, which the test pairs with tomorrow.
        val tile = view.findViewById<ViewGroup>(R.id.forecast_days).getChildAt(1)
        assertEquals(WeatherUtil.formatTemperature(interval.weather, false), tile.findViewById<TextView>(R.id.day_temperature).text.toString())
    }
}
