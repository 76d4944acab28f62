/*
 * Checks that a placed nano widget redraws when the temperature units change. The test places
 * widget 17 as the other widget tests do and loads current weather through the local server. It
 * then switches TemperatureFormatter to us units and compares the shown text with WeatherUtil's
 * formatting of the same weather. The @After step sets the formatter back to metric so the change
 * does not reach later tests.
 */
package yo.widget.small

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.host3.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import units.TemperatureFormatter
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.WidgetInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WidgetUnitsTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun backToMetric() {
        TemperatureFormatter.setUnitSystem("metric")
    }

    /** Units chosen in the settings (the units screen resets the formatter) redraw a placed widget. */
    @Test
    fun placedWidgetShowsTheUnitsChosenInTheSettings() {
        val app = RuntimeEnvironment.getApplication()
        // Starting from metric makes the switch below a real change.
        TemperatureFormatter.setUnitSystem("metric")
        YoModel.options = Options()
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2775220").also { it.clientItem = "test" }))
        Host.attachApplication(app)
        // onLoadFinished is called only when the host has not already finished loading.
        if (!Host.isLoadFinished) Host.onLoadFinished()
        Host.getModel().widgetManager.addWidget(WidgetInfo(17, 2, "gn:2775220"))
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        manager.bindAppWidgetId(17, ComponentName(app, NanoWidgetProvider::class.java))
        NanoWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(17)))
        local.run(WeatherLoadTask(WeatherRequest("gn:2775220", "current").also { it.clientItem = "test" }))
        shadowOf(Looper.getMainLooper()).idle()
        // The weather the widget's controller holds for its location, formatted again after the
        // switch to give the expected text.
        val weather = Host.widgetHelper.getController(17)!!.locationRef.getMomentModel().weather

        // resetUnitSystem is the call the units screen makes; idling lets the redraw it sets off
        // run.
        TemperatureFormatter.resetUnitSystem("us")
        shadowOf(Looper.getMainLooper()).idle()

        // WeatherUtil formats the same weather under the units now set, so equal text means the
        // widget shows us units.
        assertEquals(WeatherUtil.formatTemperature(weather, false), manager.getViewFor(17).findViewById<TextView>(R.id.temperature).text.toString())
    }
}
