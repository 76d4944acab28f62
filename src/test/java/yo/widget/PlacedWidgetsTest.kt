/*
 * Places widgets through the Robolectric shadow of AppWidgetManager as a launcher would: binding
 * ids to providers, broadcasting APPWIDGET_UPDATE and, for providers whose xml names a configure
 * screen, picking a place on that screen. Each test waits with idleUntil for Host to finish
 * loading and fixes the home place before placing anything, then brings the local server's network
 * up and waits until the widgets' views show real values. The views read back with getViewFor are
 * then checked for place names, temperatures, the first forecast day's name, a single place label
 * after redraws, and text height. The placeMini helper sets widget sizes before the first update,
 * as newer launchers report them.
 */
package yo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import time.TimeUtils
import units.TemperatureFormatter
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.app.R
import yo.host.ui.options.WidgetSettingsActivity
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.location.ui.mp.search.LocationPickerActivity
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetProvider
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.TimeZone

/**
 * Widgets the launcher places: one shows the home, the configure screen sets the other's place;
 * both show their place's weather without a refresh, also after Settings → Widgets was left, and
 * a deleted widget leaves the repository.
 */
@RunWith(RobolectricTestRunner::class)
class PlacedWidgetsTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * A getter, so each use fetches the shadow for the current application rather than holding
     * one.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))

    /**
     * Reads a text view in the widget's current view; a missing view id throws through !!.
     */
    private fun text(widgetId: Int, viewId: Int): String =
        widgets.getViewFor(widgetId).findViewById<TextView>(viewId)!!.text.toString()

    @Test
    fun twoWidgetsForTwoPlacesShowTheirWeather() {
        // Widgets are placed only after Host reports its load finished.
        idleUntil { Host.isLoadFinished }
        // The second place's info is loaded so the configure screen can be given it as a picked
        // place.
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2988507").also { it.clientItem = "test" }))
        // The nano widget gets no configure step; the assertions show it takes the home place
        // fixed here.
        local.fixHome("gn:2643743")

        val home = widgets.createWidget(NanoWidgetProvider::class.java, R.layout.small_widget_layout)
        val other = widgets.createWidget(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, other)
        val config = Robolectric.buildActivity(ForecastWidgetConfigurationActivity::class.java, intent).setup()
        // Tapping the place field must start the location picker for a result; the test checks
        // that and then answers as the picker would, with a "locationId" extra.
        config.get().findViewById<View>(R.id.widget_location)!!.performClick()
        val picker = shadowOf(config.get()).nextStartedActivityForResult
        assertEquals(LocationPickerActivity::class.java.name, picker.intent.component!!.className)
        shadowOf(config.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("locationId", "gn:2988507"))
        // Closing the configure screen through pause, stop and destroy matches the launcher
        // leaving it after the pick.
        config.pause().stop().destroy()
        Robolectric.buildActivity(WidgetSettingsActivity::class.java).setup().pause().stop().destroy()

        // The network comes up only after placement, so both temperatures read "?" until weather
        // arrives; the wait below watches for that change.
        local.networkUp()
        idleUntil { text(home, R.id.temperature) != "?" && text(other, R.id.temperature) != "?" }
        assertEquals("London", text(home, R.id.location_name))
        assertEquals("Paris", text(other, R.id.location_name))
        assertNotEquals("?", text(home, R.id.temperature))
        assertNotEquals("?", text(other, R.id.temperature))

        // onDeleted is called on the provider directly with the one id, as the system does when
        // the widget is removed.
        widgets.getAppWidgetProviderFor(other).onDeleted(RuntimeEnvironment.getApplication(), intArrayOf(other))
        idleUntil { Host.getModel().widgetManager.findWidget(other) == null }
        assertNull(Host.getModel().widgetManager.findWidget(other))
        // The home widget remains, so the deletion removed only the deleted id.
        assertFalse(Host.getModel().widgetManager.getWidgets().isEmpty())
    }

    /**
     * The mini, inspector and small clock widgets placed as the launcher finds their providers in
     * the manifest (the small clock's place set on its configure screen) show their place's weather.
     * Their ids are not those the other tests leave placed in the process-wide widget host.
     */
    @Test
    fun theMiniInspectorAndSmallClockWidgetsShowTheirPlacesWeather() {
        idleUntil { Host.isLoadFinished }
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2988507").also { it.clientItem = "test" }))
        local.fixHome("gn:2643743")
        val app = RuntimeEnvironment.getApplication()
        // XML namespace used to read the android: attributes of the provider xml.
        val android = "http://schemas.android.com/apk/res/android"
        // Ids 101, 102 and 103 go to the mini, inspector and small clock in list order; the list
        // returned holds those ids.
        val placed = listOf(MiniWidgetProvider::class.java, InspectorWidgetProvider::class.java, ClockSmallWidgetProvider::class.java).mapIndexed { i, provider ->
            val id = 101 + i
            val component = ComponentName(app, provider)
            // The provider xml is found through the receiver's APPWIDGET_PROVIDER meta-data, as
            // the launcher finds it.
            val xml = app.resources.getXml(app.packageManager.getReceiverInfo(component, PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
            // Advances the parser to the appwidget-provider start tag so the attribute reads below
            // see that element.
            while (xml.name != "appwidget-provider") xml.next()
            widgets.bindAppWidgetId(id, component)
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
            // Only a provider whose xml has a configure attribute gets a configure screen; the
            // class named there is loaded by reflection.
            xml.getAttributeValue(android, "configure")?.let { configure ->
                val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                val config = Robolectric.buildActivity(Class.forName(configure) as Class<Activity>, intent).setup()
                config.get().findViewById<View>(R.id.widget_location)!!.performClick()
                val picker = shadowOf(config.get()).nextStartedActivityForResult
                shadowOf(config.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("locationId", "gn:2988507"))
                config.pause().stop().destroy()
            }
            id
        }

        local.networkUp()
        // Done once every widget has a view and a temperature that is neither empty nor "?".
        idleUntil { placed.all { widgets.getViewFor(it) != null && text(it, R.id.temperature).let { t -> t != "" && t != "?" } } }
        // The first two widgets show the home place and the configured small clock shows the
        // picked place.
        assertEquals(listOf("London", "London", "Paris"), placed.map { text(it, R.id.location_name) })
        assertFalse(placed.any { text(it, R.id.temperature) in listOf("", "?") })
    }

    /**
     * A forecast widget left on the launcher over midnight where its place is starts with the new
     * day. The app's clock (TimeUtils) runs on the looper's.
     */
    @Test
    @Config(instrumentedPackages = ["time"])
    fun aForecastWidgetStartsWithTheNewDayAfterItsPlacesMidnight() {
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:6167865")
        // The place's time zone comes from the location cache, filled for the home place.
        val tz = LocationInfoCache.get("gn:6167865")!!.timeZone
        // Local time in ms of the next local midnight: at 22:30 local on day D, startOfDay gives D
        // 00:00 and adding DAY_MS gives D+1 00:00.
        val midnight = TimeUtils.startOfDay(TimeUtils.toLocalTime(System.currentTimeMillis(), tz)) + TimeUtils.DAY_MS
        // Converts that local midnight to GMT and sets the clock 90 s (1.5 min) before it.
        SystemClock.setCurrentTimeMillis(TimeUtils.localToGmt(midnight, tz) - 90_000L)
        val widget = widgets.createWidget(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        // Forecast weather for the place is loaded directly, so the widget has days to show.
        local.run(WeatherLoadTask(WeatherRequest("gn:6167865", "forecast").also { it.clientItem = "test" }))
        val days = { widgets.getViewFor(widget).findViewById<ViewGroup>(R.id.forecast_days)!! }
        idleUntil { days().childCount > 0 }
        // Two minutes of looper time carry the clock 30 s past midnight, so the widget must redraw
        // itself for the new day.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        // midnight is a local time in ms, so formatting it as GMT yields the weekday of the new
        // local day.
        val day = SimpleDateFormat("EEE", Locale.getDefault()).also { it.timeZone = TimeZone.getTimeZone("GMT") }.format(midnight)
        assertEquals(day, days().getChildAt(0).findViewById<TextView>(R.id.day_name)!!.text.toString())
    }

    /**
     * A mini widget placed on a launcher of Android 12 on (it gives the widget's sizes) shows its
     * place once after a redraw (units chosen in the settings).
     */
    @Test
    fun aRedrawnMiniWidgetShowsItsPlaceOnce() {
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:2643743")
        val id = placeMini(111)
        // Switching to "us" and back to "metric" redraws the widget twice and leaves metric units
        // set.
        TemperatureFormatter.resetUnitSystem("us")
        TemperatureFormatter.resetUnitSystem("metric")
        shadowOf(Looper.getMainLooper()).idle()
        val names = ArrayList<View>()
        // Collects every view whose text matches "London"; a redraw that added a second label
        // would make the count 2.
        widgets.getViewFor(id).findViewsWithText(names, "London", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, names.size)
    }

    /** On a phone's screen (xxhdpi) the mini widget's temperature is not taller than the widget. */
    @Test
    @Config(qualifiers = "xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theMiniWidgetsTemperatureFitsItsHeight() {
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:2643743")
        val id = placeMini(112)
        local.networkUp()
        idleUntil { text(id, R.id.temperature) != "?" }
        val view = widgets.getViewFor(id)
        val density = RuntimeEnvironment.getApplication().resources.displayMetrics.density
        // 110 x 68 dp in pixels: at xxhdpi the density is 3, giving 330 x 204 px, both exact.
        view.measure(View.MeasureSpec.makeMeasureSpec((110 * density).toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((68 * density).toInt(), View.MeasureSpec.EXACTLY))
        val temperature = view.findViewById<TextView>(R.id.temperature)
        // One line of the temperature text must fit within the widget's measured height.
        assertTrue(temperature.lineHeight <= view.measuredHeight)
    }

    /** Places a mini widget as a launcher of Android 12 on does, with its size (110 x 68 dp). */
    private fun placeMini(id: Int): Int {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, MiniWidgetProvider::class.java)
        widgets.bindAppWidgetId(id, component)
        // The size list holds one SizeF of 110 x 68 dp and is set before the update broadcast, so
        // the provider has the sizes when it first draws.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, Bundle().apply { putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(110f, 68f))) })
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // Returns only once the widget has a view to read.
        idleUntil { widgets.getViewFor(id) != null }
        return id
    }
}
